/*
 * Turns a failed subtitle load into an error callback on the listener. SubtitleSearcher posts it
 * to the main looper, so the listener runs on the main thread.
 */
package com.ralronia.aegis.core.network

import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import java.net.MalformedURLException
import java.net.UnknownHostException

class SubtitleSearchFailureRunnable(  private val e: Exception,  private val captionSearchListener: SubtitleSearchListener?) : Runnable {
    override fun run() {
        if (e is UnknownHostException) {
            captionSearchListener!!.onError(SubtitleSearchListener.Error.NETWORK_ERROR)
            return
        } else if (e is MalformedURLException) {
            captionSearchListener!!.onError(SubtitleSearchListener.Error.INVALID_FILE_URL)
            return
        }
        // Any other exception, such as a parser or I/O failure, is reported as
        // UNABLE_TO_PARSE_CAPTION_FILE.
        captionSearchListener!!.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE)
    }
}
