/*
 * Schedules and runs a WorkManager job that pre-caches the start of a DASH or HLS stream into the
 * media cache, and saves a poster image and metadata for offline use alongside it. createRequest
 * packs the stream, caption, poster and metadata details into the request's input Data, and also
 * writes the cache data source factory and config into companion fields. doWork later reads that
 * input and picks a downloader from the manifest URL's extension. It launches the segment download
 * in GlobalScope and stops it once the byte count reaches the configured size. The poster fetch
 * and offline store update run in a separate GlobalScope coroutine, so both outlive the result
 * doWork returns.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.offline.SegmentDownloader
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.download.FileDownloadHelper
import com.ralronia.aegis.core.offline.OfflineStore
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.cache.Config
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPreloadWorker(
    context: Context, workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    private val tag = "VideoPreloadWorker"
    /**
     * Holds the coroutine started by doWork; doWork returns without joining it, so the download
     * keeps running after the worker reports its result.
     */
    var downloadJob: Job? = null

    companion object {
        /**
         * Shared by every worker in the process; set by createRequest or, when that has not run in
         * this process, built lazily by setCacheDataSource before use.
         */
        private lateinit var mCacheDataSource: CacheDataSource.Factory
        /**
         * Only its cacheSize is read, and only as the fallback when the input data carries no
         * cache_size entry.
         */
        private var config: Config = Config()

        // The cache itself is not kept here
        private fun setCache(mediaCache: SimpleCache) {
        }

        // In a new process createRequest has not run, so the factory is made here.
        private fun setCacheDataSource(context: Context) {
            // The isInitialized check keeps a factory already supplied by createRequest rather
            // than replacing it.
            if (!::mCacheDataSource.isInitialized) mCacheDataSource = DownloadUtil.createCacheFactory(context)
        }

        private fun attachSubtitles(captionUrls: Array<String>?, captionLabels: Array<String>?, captionLangs: Array<String>?, mediaItem: MediaItem): MediaItem {
            try {
                val subtitleConfigs: MutableList<MediaItem.SubtitleConfiguration> =
                    mutableListOf()
                // Captions are matched by position: the label and language for a URL come from the
                // same index, which lines up because createRequest fills all three arrays in one
                // loop. Any exception while building, such as a shorter labels array, makes the
                // method return the item unchanged, with no subtitles. Every track is tagged as
                // WebVTT whatever its actual format.
                captionUrls?.let { urls ->
                    for ((index, url) in urls.withIndex()) {
                        val subTitle: MediaItem.SubtitleConfiguration =
                            MediaItem.SubtitleConfiguration.Builder(android.net.Uri.parse(url))
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage(captionLangs?.get(index))
                                .setLabel(captionLabels?.get(index))
                                .build()
                        subtitleConfigs.add(subTitle)
                    }
                }
                return mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigs).build()
            } catch (e: Exception) {
                return mediaItem
            }
        }

        //Maintain the meta url against the mediaID
        private fun storePosterAndMeta(context: Context,posterUrl: String?, mediaId: String?, metaUrl: String?, languageCode: String?, metaContent: String?) {
            // Runs detached from the worker, so its outcome never affects the worker's Result;
            // metadata is stored only when the poster path comes back non-null.
            GlobalScope.launch {
                val ctx = context.applicationContext
                val offlineStore = OfflineStore.getInstance(ctx)
                val posterFilePath= fetchPoster(ctx!!,posterUrl,mediaId)

                if(posterFilePath!=null)
                {
                    // Trimming happens before storing: with 11 entries already saved, trim is
                    // called and then the new entry is added.
                    if (offlineStore.count() > 10) offlineStore.trim(ctx)
                    offlineStore.store(mediaId, posterUrl, posterFilePath, metaUrl, languageCode, metaContent)
                }
            }
        }

        // Downloads the poster into the offline directory and returns its local path once done
        private suspend fun fetchPoster(c: Context, url:String?, mediaId: String?): String? {
            val offlineDir = DownloadUtil.getOfflineDirectory(c)

            val posterFile = File(
                offlineDir,
                "posters/" + Uri.parse(url).lastPathSegment
            )
            // The canonical-path prefix test keeps the file inside the posters folder. A last
            // segment of "cover.jpg" resolves to offline/posters/cover.jpg and passes, while ".."
            // resolves to the offline directory itself, so the method returns null without
            // downloading. The trailing separator stops a sibling folder such as "posters2" from
            // matching.
            val postersDirPath = File(offlineDir, "posters").canonicalPath + File.separator
            if (!posterFile.canonicalPath.startsWith(postersDirPath)) {
                return null
            }
            val localPosterPath = posterFile.absolutePath

            return withContext(Dispatchers.IO) {
                val downloader = FileDownloadHelper()
                var downloadComplete = false
                // The listener flips the flag from the helper's callback; the loop below polls it
                // on an IO dispatcher thread, blocking that thread until the callback fires.
                downloader.setListener {
                    downloadComplete = true
                }

                downloader.downloadFile(url, localPosterPath, mediaId)

                //Wait until the download is completed
                while (!downloadComplete) {
                    Thread.sleep(100) // check every 100ms
                }

                if (downloadComplete) localPosterPath else null
            }
        }

        fun createRequest(
            mCacheDataSource: CacheDataSource.Factory,
            cache: SimpleCache,
            mediaId: String,
            manifestUri: Uri,
            metaData: String,
            metaUrl: String,
            languageCode: String,
            playerOption: PlayerOption,
            config: Config
        ): OneTimeWorkRequest{
            setCache(cache)
            // The factory and config are kept in static fields that doWork reads. A later call
            // replaces them for every worker; a worker run in a new process makes the factory again
            // and takes the cache size from its input data.
            VideoPreloadWorker.mCacheDataSource = mCacheDataSource
            VideoPreloadWorker.config = config

            val captionsUrls = mutableListOf<String?>()
            val captionLabels = mutableListOf<String?>()
            val captionLangs = mutableListOf<String?>()

            playerOption.captions?.forEach { s ->
                captionsUrls.add(s.url)
                captionLabels.add(s.label)
                captionLangs.add(s.lang)
            }

            // These keys must match the ones doWork reads. poster_url is "" when there are no
            // posters, which doWork treats like a missing URL, skipping the poster and metadata
            // step.
            val data = Data.Builder().putString("manifest_uri", manifestUri.toString())
                .putStringArray("caption_urls", captionsUrls.toTypedArray()).putStringArray("caption_labels", captionLabels.toTypedArray()).putStringArray("caption_langs", captionLangs.toTypedArray())
                .putString("meta_data", metaData)
                .putString("meta_url", metaUrl)
                .putString("media_id", mediaId)
                .putString("language_code",languageCode)
                .putBoolean("audio_only",playerOption.audioOnly)
                .putLong("cache_size", config.cacheSize)
                .putString("poster_url", if (playerOption.posters?.isNotEmpty() == true) playerOption.posters!![0].url else "")
                .build()
            return OneTimeWorkRequestBuilder<VideoPreloadWorker>().setInputData(data).build()
        }
    }


    override fun doWork(): Result {
        try {
            // Read the request's input data
            val manifestUri = inputData.getString("manifest_uri")
            val captionUrls = inputData.getStringArray("caption_urls")
            val captionLabels = inputData.getStringArray("caption_labels")
            val captionLangs = inputData.getStringArray("caption_langs")
            val posterUrl = inputData.getString("poster_url")
            val metaContent = inputData.getString("meta_data")
            val metaUrl = inputData.getString("meta_url")
            val mediaId = inputData.getString("media_id")
            val languageCode = inputData.getString("language_code")
            val audioOnly = inputData.getBoolean("audio_only",false)

            // manifestUri must be a valid string
            if (manifestUri == null) {
                return Result.failure()
            }
            val url = manifestUri.toString()
            // Matching ignores case, so ".MPD" selects DASH. Anything not ending in .mpd,
            // including a URL with a query string after the extension, goes to the HLS branch
            // below.
            val mimeType = when {
                url.endsWith(".mpd", true) -> "application/dash+xml"
                url.endsWith(".m3u8", true) -> "application/x-mpegURL"
                else -> "video/x-unknown" // fallback
            }

            // mediaId, metaContent and metaUrl are required
            mediaId!!
            metaContent!!
            metaUrl!!

            // cache_size is treated as megabytes: a stored 50 gives 50 * 1024 * 1024 = 52,428,800
            // bytes as the cap on bytesDownloaded. In a fresh process the fallback is a default
            // Config, since createRequest did not run there.
            val maxCacheSize = inputData.getLong("cache_size", config.cacheSize) * 1024 * 1024
            // Must run before the launch below, which reads mCacheDataSource; without it a worker
            // in a fresh process would hit an uninitialized lateinit.
            setCacheDataSource(applicationContext)

            // Create a media downloader
            try {

                val uri = Uri.parse(manifestUri)

                // Code inside this launch runs on the IO dispatcher. Exceptions thrown there don't
                // reach the catch blocks in doWork, so the returned Result reflects only the setup
                // steps.
                downloadJob = GlobalScope.launch(Dispatchers.IO) {
                    // Build the media item, with subtitles when present
                    val mediaItem = MediaItem.Builder().setUri(uri)
                        .setMimeType(mimeType)
                        .build()

                    val updatedMediaItem = if (captionUrls?.isNotEmpty() == true) {
                        attachSubtitles(captionUrls, captionLabels, captionLangs, mediaItem)
                    } else {
                        mediaItem
                    }
                if (mimeType == "application/dash+xml") {
                    val downloader: SegmentDownloader<DashManifest>  = DashDownloader(updatedMediaItem, mCacheDataSource)
                    // The poster and metadata step starts before the segment download, in its own
                    // coroutine, so it proceeds regardless of how the segment download ends.
                    if (!posterUrl.isNullOrEmpty()) storePosterAndMeta(applicationContext,posterUrl, mediaId, metaUrl, languageCode, metaContent)
                    try {
                                // Stops the download once the byte count reaches the configured
                                // cap. The exception that follows, like a network failure, is only
                                // logged, so the worker still reports success.
                                downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                                    if(bytesDownloaded >= maxCacheSize)
                                        downloader.cancel()
                                }
                            } catch (e: Exception) {
                                Log.e(tag,Log.getStackTraceString(e))
                            }

                }
                else {                    // Create an HLS downloader
                    // Same byte cap and error handling as the DASH branch, built from the same
                    // media item with any subtitles attached.
                    val downloader: SegmentDownloader<HlsPlaylist>  = HlsDownloader(updatedMediaItem, mCacheDataSource)
                    if (!posterUrl.isNullOrEmpty()) storePosterAndMeta(applicationContext,posterUrl, mediaId, metaUrl, languageCode, metaContent)

                    try {
                                downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                                    if(bytesDownloaded >= maxCacheSize)
                                        downloader.cancel()
                                }
                            }catch (e: Exception) {
                                Log.e(tag,Log.getStackTraceString(e))
                            }

                        }
                }
            } catch (e: Exception) {
                try {
                    // Setup errors here are only logged and the worker still returns success; only
                    // an exception from logging itself yields Result.failure.
                    Log.d(tag,e.toString())
                }catch (e: Exception) {
                    return Result.failure()
                }
            }
        }catch (e: Exception) {
            return Result.failure()
        }

        // Reached once the download coroutine has been launched, not when it has finished.
        return Result.success()
    }
}
