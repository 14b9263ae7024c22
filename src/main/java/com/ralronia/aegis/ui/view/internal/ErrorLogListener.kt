package com.ralronia.aegis.ui.view.internal

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Player listener that prints the stack trace of playback errors.
 */
internal class ErrorLogListener : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Only logs the error. Playback state and the UI are left as they are.
        error.printStackTrace()
    }
}
