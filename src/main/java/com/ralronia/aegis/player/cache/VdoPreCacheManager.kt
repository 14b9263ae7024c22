/*
 * Preloads videos into a shared cache in the background. cacheVideo fetches the meta
 * asynchronously. On success, loadToCache chooses a manifest: a built MPD if ManifestStore yields
 * one, otherwise the meta's URL. It then queues a VideoPreloadWorker through WorkManager with the
 * cache, the data source factory and the shared Config. getInstance returns one instance per
 * process.
 */
package com.ralronia.aegis.player.cache

import android.content.Context
import android.net.Uri

import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.manifest.ManifestStore
import com.ralronia.aegis.core.meta.MetaFetcher
import com.ralronia.aegis.core.meta.MetaParser
import com.ralronia.aegis.core.offline.OfflineStore
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker

class VdoPreCacheManager private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: VdoPreCacheManager? = null
        /**
         * Set only when getInstance creates the instance, so a Config passed on any later call is
         * ignored.
         */
        private var config: Config = Config()
        @JvmStatic
        fun getInstance(context: Context, config: Config): VdoPreCacheManager {
            // The second check inside the lock stops two racing threads from each creating an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: VdoPreCacheManager(context.applicationContext).also {
                    instance = it
                    this.config = config
                }
            }
        }

        /**
         * If this overload creates the instance, the default Config (cacheSize 5) becomes the
         * shared one.
         */
        @JvmStatic
        fun getInstance(context: Context): VdoPreCacheManager = getInstance(context.applicationContext, Config())
    }

    /**
     * Only the application context is kept, so the singleton holds no Activity.
     */
    private val context = context.applicationContext
    /**
     * Read at each preload, so no cache is opened until the first preload is queued, and a cache
     * that clearCache released is not used again.
     */
    private val cacheFactory: CacheDataSource.Factory get() = DownloadUtil.createCacheFactory(this.context)
    private val simpleCache: SimpleCache get() = DownloadUtil.getLruCache(this.context)

    fun cacheVideo(mediaId: String) {
        cacheVideo(mediaId, null, null)
    }

    fun cacheVideo(
        mediaId: String,
        customPlayerId: String?
    ) {
        cacheVideo(mediaId, customPlayerId, null)
    }

    fun cacheVideo(
        mediaId: String,
        customPlayerId: String?,
        languageCode: String?
    ) {
        // For mediaId "abc" and customPlayerId "p1" the URL ends in meta/abc/player/p1, while a
        // null or "" player id leaves it ending in meta/abc.
        var metaUrl = "https://dev.video-service.example/api/meta/$mediaId"
        if (!customPlayerId.isNullOrEmpty()) {
            metaUrl += "/player/$customPlayerId"
        }
        val metaFetcher = MetaFetcher(context)
        val vdoInitParams = VdoInitParams.Builder()
            .setVideoId(mediaId)
            .setPlayerLanguage(languageCode)
            .build()
        metaFetcher.request(
            metaUrl,
            vdoInitParams.languageCode,
            vdoInitParams,
            object : MetaFetcher.MetaListener {
                // On failure nothing is queued, and no result reaches the caller.
                override fun onMetaNotReceived(
                    token: Any,
                    statusCode: Int,
                    response: String?,
                    error: Throwable?,
                    metaUrl: String,
                    languageCode: String
                ) {
                }
                override fun onMetaReceived(
                    token: Any,
                    statusCode: Int,
                    meta: String,
                    mediaLoadDuration: Long,
                    metaUrl: String,
                    languageCode: String
                ) {
                    // Only the path, e.g. /api/meta/abc, is passed on.
                    val path = Uri.parse(metaUrl).path!!
                    loadToCache(mediaId, meta, path, languageCode)

                }

                override fun onMetaUrlFailed(
                    token: Any?,
                    statusCode: Int,
                    metaUrl: String?,
                    isCronet: Boolean
                ) {
                }
            }
        )
    }

    private fun loadToCache(mediaId: String, meta: String, path: String, playerLanguage: String) {
        val parser = MetaParser(meta)
        val techs = parser.tech
        // Nothing is queued when the meta lists no tech or has no manifest for techs[0], which is
        // the only tech used.
        if (!techs.isNullOrEmpty()) {
            val tech = techs[0]
            val manifestUrl = parser.getManifest(tech)
            if (manifestUrl != null) {
                // An empty manifest URL becomes null, so work is then queued only if ManifestStore
                // builds an MPD below.
                var manifestUri = if (manifestUrl.isNotEmpty()) Uri.parse(manifestUrl) else null
                val playerOption = parser.buildPlayerOption(mediaId, null)
                try {
                    // A non-null MPD URI built from the meta takes precedence over the manifest
                    // URL.
                    val mpdUri = ManifestStore.buildMpdUri(context, mediaId, meta, null)
                    if (mpdUri != null) {
                        manifestUri = mpdUri
                    }
                } catch (e: Exception) {
                    // keep the manifest URL from the meta
                }
                if (manifestUri != null) {
                    val preloadRequest = VideoPreloadWorker.Companion.createRequest(
                        this.cacheFactory,
                        this.simpleCache,
                        mediaId,
                        manifestUri,
                        meta,
                        path,
                        playerLanguage,
                        playerOption!!,
                        config
                    )
                    // Work is named by the manifest URI with KEEP, so repeating cacheVideo while
                    // that work is pending or running adds nothing; once it finishes, a new
                    // request runs.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        manifestUri.toString(),
                        ExistingWorkPolicy.KEEP,
                        preloadRequest
                    )
                }

            }
        }
    }

    /**
     * Empties the DownloadUtil cache first, then the OfflineStore.
     */
    fun clearCache() {
        DownloadUtil.clearCache(context)
        OfflineStore.getInstance(context).clear()
    }
}
