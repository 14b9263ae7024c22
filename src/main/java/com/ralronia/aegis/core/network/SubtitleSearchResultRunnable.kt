/*
 * Hands the matched cues to the listener's onResult. SubtitleSearcher posts it to the main looper.
 */
package com.ralronia.aegis.core.network

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

class SubtitleSearchResultRunnable(private val searchResults: ArrayList<SubtitleCue>?, private val captionSearchListener: SubtitleSearchListener?) : Runnable {
    override fun run() {
        captionSearchListener!!.onResult(searchResults)
    }
}
