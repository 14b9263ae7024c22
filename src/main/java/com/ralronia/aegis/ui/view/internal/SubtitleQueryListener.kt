/*
 * Connects a SearchView to subtitle search. Each non-empty query goes to the host's player. The
 * player's callback either passes the matching cues to the result adapter or shows the status view
 * with an error message. Clearing the query empties the adapter and hides the status view.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.gesture.SeekTrigger
import com.ralronia.aegis.core.messages.FeatureFlags
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

/**
 * Searches the selected subtitle on every query change and shows search errors in the status view.
 */
class SubtitleQueryListener(private val statusView: AppCompatTextView,
                            private val resultHandler: SubtitleSearchAdapter,
                            private val subtitleHost: VdoPlayerBaseControlView)
    : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        // submission is left to the SearchView's default handling
        return false
    }

    /**
     * The method returns true in every branch, so each change counts as handled. Results come back
     * through the listener passed below, not as a return value.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        // Only emptiness is tested, so a query of just spaces is still searched.
        if (newText.isNotEmpty()) {
            // The trigger is set before the player check, so it changes even when no player is
            // available.
            subtitleHost.setTrigger(SeekTrigger.SEARCH)
            // With no player, the query is dropped and the status view and result list keep their
            // previous state.
            val player = subtitleHost.player ?: return true
            player.searchInSelectedSubtitle(newText,
                    object: SubtitleSearchListener {
                        override fun onResult(subtitles: MutableList<SubtitleCue>) {
                            // A successful search hides any error left from an earlier query
                            // before the new cues are shown.
                            statusView.visibility = View.GONE
                            resultHandler.setSubtitles(subtitles)
                        }

                        override fun onError(error: SubtitleSearchListener.Error?) {
                            // The status view becomes visible for every error. A null or unlisted
                            // error leaves it visible with empty text.
                            statusView.visibility = View.VISIBLE
                            
                            when (error) {
                                // Each known error passes its own key and a string resource to
                                // FeatureFlags.getMessage, and the returned value becomes the
                                // status text.
                                SubtitleSearchListener.Error.INVALID_FILE_URL ->
                                    statusView.text = FeatureFlags.getMessage(subtitleHost.context, "INVALID_FILE_URL", R.string.vdo_invalid_file_url)
                                SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE ->
                                    statusView.text = FeatureFlags.getMessage(subtitleHost.context, "UNABLE_TO_PARSE_CAPTION_FILE", R.string.vdo_unable_to_parse_caption_file)
                                SubtitleSearchListener.Error.CAPTION_NOT_SELECTED ->
                                    statusView.text = FeatureFlags.getMessage(subtitleHost.context, "CAPTION_NOT_SELECTED", R.string.vdo_caption_not_selected)
                                SubtitleSearchListener.Error.NETWORK_ERROR ->
                                    statusView.text = FeatureFlags.getMessage(subtitleHost.context, "NETWORK_ERROR", R.string.vdo_network_error)
                                else -> statusView.text = ""
                            }
                        }
                    })
        } else {
            // search was cleared
            resultHandler.clearSubtitles()
            statusView.visibility = View.GONE
        }

        return true
    }
}
