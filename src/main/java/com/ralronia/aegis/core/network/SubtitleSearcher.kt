/*
 * Finds the cues of a caption track whose text contains a pattern, ignoring case. The WebVTT file
 * is loaded and parsed on a new background thread. Each parse is cached by URL for later searches.
 * Results and failures reach the listener through runnables posted to the main looper. The only
 * exception is the missing-caption error, which is reported at once on the caller's thread.
 */
package com.ralronia.aegis.core.network

import android.os.Handler
import android.os.Looper
import com.ralronia.aegis.core.subtitle.ParsedSubtitles
import com.ralronia.aegis.core.manifest.Logger
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.WebVttParser
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SubtitleSearcher {

    /**
     * The key is the raw url string, so a repeated search on the same track skips downloading and
     * parsing. Worker threads write to this map.
     */
    private val parsedCaptions = ConcurrentHashMap<String, ParsedSubtitles>()

    fun searchSubtitles(caption: Caption?, pattern: String?, captionSearchResult: SubtitleSearchListener) {
        if (caption == null) {
            captionSearchResult.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED)
            return
        }
        val url = caption.url
        // A null url starts no thread and makes no callback.
        if (url != null) Thread {
            val searchResult: MutableList<SubtitleCue> =
                mutableListOf()
            if (!parsedCaptions.containsKey(url)) {
                try {
                    // Paths without an http(s) scheme are treated as local files
                    val captionURL = if (url.contains("https://") ||
                        url.contains("http://")
                    ) {
                        URL(url)
                    } else {
                        URL("file://$url") }
                    // use closes the stream even when parsing throws. On failure the parse is not
                    // cached and the thread ends after posting the error.
                    val parsedCaption = captionURL.openStream().use { stream: InputStream -> WebVttParser().parse(stream) }
                    searchResult.addAll(parsedCaption.cues)
                    this@SubtitleSearcher.parsedCaptions[url] = parsedCaption
                } catch (e: Exception) {
                    Logger.log("Caption Search", "Subtitle parser failed with msg:" + e.message)
                    Handler(Looper.getMainLooper()).post(
                        SubtitleSearchFailureRunnable(
                            e,
                            captionSearchResult
                        )
                    )
                    return@Thread
                }
            } else {
                val parsedCaption = parsedCaptions[url]
                if (parsedCaption != null) searchResult.addAll(parsedCaption.cues)
            }



            // Find search matches in cues
            val searchResults: ArrayList<SubtitleCue> =
                ArrayList<SubtitleCue>()
            for (item in searchResult) {
                if (item.text != null) {
                    // Both sides are lowercased with the default locale. For example, pattern
                    // "Hello" matches cue text "oh, hello there", and an empty pattern matches
                    // every cue that has text.
                    if (item.text!!.lowercase(Locale.getDefault()).contains(
                            pattern?.lowercase(
                                Locale.getDefault()
                            ).toString())) searchResults.add(item)
                }
            }
            Handler(Looper.getMainLooper()).post(SubtitleSearchResultRunnable(
                searchResults,
                captionSearchResult
            ))
        }.start()
    }
}
