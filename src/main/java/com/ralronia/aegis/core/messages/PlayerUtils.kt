package com.ralronia.aegis.core.messages

import android.content.Context
import com.ralronia.aegis.R

/** Labels and icons of the player's settings menu entries. */
object PlayerUtils {

    private val defaultNames = mapOf(
        "captions" to "Captions",
        "aboutPlayer" to "About player",
        "speed" to "Playback speed",
        "quality" to "Quality",
        "chapters" to "Chapters",
        "clearOfflineVideos" to "Clear offline videos",
        "feedback" to "Feedback",
        "captionSearch" to "Search in captions",
        "saveOffline" to "Save offline"
    )

    /** A chapter start given in seconds, as "m:ss" or "h:mm:ss". */
    fun formatTime(startTimeSeconds: String): String =
        FeatureFlags.formatDuration(startTimeSeconds.toInt() * 1000)

    /** The loaded language's text for a settings key ("clearOfflineVideos" reads CLEAR_OFFLINE_VIDEOS). */
    fun getDisplayName(context: Context, key: String): String {
        val dictionaryKey = key.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()
        return ErrorMsgProvider.getInstance(context).getMessage(dictionaryKey, defaultNames[key] ?: key)
    }

    /** 0 (no icon) for entries without one. */
    fun getIconRes(key: String): Int = when (key) {
        "chapters" -> R.drawable.vdo_ic_player_chapter
        "saveOffline" -> R.drawable.vdo_ic_outline_save_offline_24
        else -> 0
    }
}
