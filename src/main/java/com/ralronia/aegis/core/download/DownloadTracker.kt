/*
 * Keeps an in-memory map of media downloads keyed by request URI and relays their changes to
 * registered TrackerListener objects, repeating the report every second while any listener is
 * attached. The map is filled from the DownloadManager's index on a background thread at
 * construction, and ManagerListener keeps it current after that. startDownload builds a
 * DownloadHelper and a DownloadPreparer. The preparer's onPrepared looks for DRM data and builds a
 * DlServiceSpec, fetches an offline license on a LicenseFetchTask when requireKeySet is set, and
 * then buildDownloadRequest stores metadata as JSON in the request, which addDownload sends to
 * VdoDownloadService. Poster and caption files are fetched separately through FileDownloadHelper,
 * and removeDownload deletes them before removing the media download itself.
 */
package com.ralronia.aegis.core.download

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair

import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

import com.google.common.base.Charsets
import com.ralronia.aegis.R
import com.ralronia.aegis.core.request.DownloadSessionManager
import com.ralronia.aegis.core.messages.ErrorMsgProvider
import com.ralronia.aegis.core.messages.FeatureFlags
import com.ralronia.aegis.core.messages.SchemeRoutingDataSource
import com.ralronia.aegis.core.manifest.Logger
import com.ralronia.aegis.core.offline.CodedException
import com.ralronia.aegis.core.offline.ContentKey
import com.ralronia.aegis.core.offline.DlServiceSpec
import com.ralronia.aegis.core.offline.DownloadRequest2
import com.ralronia.aegis.core.offline.OfflineStore
import com.ralronia.aegis.core.offline.OptionsRequest
import com.ralronia.aegis.core.offline.SpecConverter
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.offline.DownloadRequest
import com.ralronia.aegis.offline.DownloadStatus
import com.ralronia.aegis.offline.VdoDownloadManager
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Tracks media that has been downloaded.
 */
class DownloadTracker(
    context: Context,
    private val dataSourceFactory: SchemeRoutingDataSource.Factory,
    manager: DownloadManager
) {
    /** Listens for changes in the tracked downloads.  */
    interface TrackerListener {
        /** Called when the status of downloads changed.  */
        fun onDownloadChanged(status: DownloadStatus, e: Exception?)
        /**
         * Called from ManagerListener.onDownloadRemoved after the download's entry has already
         * been dropped from the downloads map.
         */
        fun onDownloadRemoved(status: DownloadStatus)
        /**
         * Receives the media ids collected by getDownloadStatuses or getSavedOfflineStatuses on
         * every call, so a filtered query reports only the filtered ids.
         */
        fun onSavedMediaIdsChanged(mediaIds: Set<String>)
        /**
         * Called by DownloadPreparer.reportError with the failing media id and a status built by
         * DownloadStatus.createForFailed.
         */
        fun onFailed(mediaId: String, status: DownloadStatus)
    }

    /**
     * Set in init to the application context, so the tracker does not hold on to the Context that
     * was passed in.
     */
    private val appContext: Context
    /**
     * Copy-on-write, so the loops that dispatch callbacks iterate a snapshot while listeners are
     * added or removed; adding the same listener twice stores it once.
     */
    private val listeners: CopyOnWriteArraySet<TrackerListener>
    /**
     * Keyed by request URI, so a later download with the same URI replaces the earlier entry.
     * Written by the init loader thread and by ManagerListener, and read by removeDownload, the
     * status queries and onFileDownloaded.
     */
    private val downloads: ConcurrentHashMap<Uri, Download>
    /**
     * getDownload reads from the index, not from the in-memory map, so a lookup by id works before
     * the background load finishes.
     */
    private val downloadIndex: DownloadIndex
    /**
     * Default parameters from DownloadHelper; buildDownloadRequest copies them with buildUpon and
     * adds its overrides on top.
     */
    private val trackSelectorParameters: DefaultTrackSelector.Parameters
    /**
     * Replaced on every startDownload. ManagerListener passes its request to analytics for each
     * downloadChanged event.
     */
    private var currentPreparer: DownloadPreparer? = null
    var notificationHelperClass: Class<*>? = null
    private val managerListener: ManagerListener

    /**
     * Main-looper handler that carries the repeating notifyListeners posts.
     */
    private val handler: Handler
    private val downloadAnalytics: DownloadSessionManager

    /**
     * Shared by the whole tracker and overwritten by each startDownload. The preparer reads it
     * later to choose between a license fetch plus key set id and a download without a license, so
     * a second startDownload before the first preparation ends changes what the first preparer
     * sees.
     */
    private var requireKeySet = true
    /**
     * True while the one-second polling loop runs. The first addListener sets it, and removing the
     * last listener clears it.
     */
    private var started = false

    /**
     * Foreground flag passed to every DownloadService call made here. If VdoDownloadService is
     * running, this returns whether it is in the foreground; otherwise it returns the FeatureFlags
     * setting.
     */
    val startInForeground: Boolean
        get() {
            var isRunning: Boolean
            var isForeground: Boolean

            val activityManager =
                appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            isForeground = false
            isRunning = false

            // Int.MAX_VALUE asks for every running service. The loop stops at the first entry
            // whose class name matches VdoDownloadService.
            for (serviceInfo in activityManager.getRunningServices(Int.MAX_VALUE)) {
                if (VdoDownloadService::class.java.name == serviceInfo.service.className) {
                    isForeground = serviceInfo.foreground
                    isRunning = true
                    break
                }
            }

            val flagEnabled: Boolean
            val featureFlags = FeatureFlags.instance
            flagEnabled = featureFlags.shouldStartForeground()

            // A running service wins over the flag. For example, a service running in the
            // background gives false even when shouldStartForeground returns true.
            if (isRunning) {
                return isForeground
            } else {
                return flagEnabled
            }
        }

    /**
     * Adds a listener for updates on tracked downloads.
     */
    fun addListener(listener: TrackerListener) {
        listeners.add(listener)
        // Only the listener that finds polling stopped starts it. Later listeners join the
        // existing loop without posting a second one.
        if (!started) {
            started = true
            notifyListeners()
        }
    }

    /**
     * Removes a listener for updates on tracked downloads.
     */
    fun removeListener(listener: TrackerListener?) {
        if (listener != null) {
            listeners.remove(listener)
        }
        // Runs even for a null listener. Once the set is empty, removeCallbacksAndMessages(null)
        // drops the pending notifyListeners post, which ends the loop.
        if (started && listeners.isEmpty()) {
            started = false
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Starts a download. An existing download for the same uri that has not failed is removed first.
     *
     * @param item The [MediaItem] to download.
     * @param renderersFactory A [RenderersFactory].
     */
    fun startDownload(
        item: MediaItem,
        renderersFactory: RenderersFactory,
        downloadRequest: DownloadRequest,
        isSavedOffline: Boolean
    ) {
        // Stored before preparation starts, so the preparer's callbacks for this item read the
        // value from this call.
        requireKeySet = isSavedOffline

        // The item must have been built with a URI; a null localConfiguration makes the !! throw.
        var download: Download? = downloads[item.localConfiguration!!.uri]

        //Remove existing download if there
        if (download != null && download.state != Download.STATE_FAILED) {
            try {
                removeDownload(download.request.id)
            } catch (e: IOException) {
                Logger.error(TAG, Log.getStackTraceString(e))
            }
        }


        // DownloadHelper is only built here; preparation starts inside the DownloadPreparer
        // constructor.
        val downloadHelper: DownloadHelper = DownloadHelper.forMediaItem(
            appContext, item, renderersFactory, dataSourceFactory
        )

        // Building the preparer starts preparation at once, because its init calls
        // startPreparation.
        currentPreparer = DownloadPreparer(this, downloadHelper, downloadRequest)
    }

    /**
     * Deletes the poster and caption files of the first in-memory download whose MediaItem id
     * equals downloadId, then looks the id up in the index. A download stored under the app's
     * offline directory is removed directly through the download manager; any other download is
     * removed by a command to VdoDownloadService.
     */
    fun removeDownload(
        downloadId: String
    ) {
        // Delete Poster and Captions
        for (download in downloads.entries) {
            val dlRequest = download.value.request
            // Matches on the media id of the request's MediaItem. The break after the files are
            // handled means only the first match is cleaned.
            if (dlRequest.toMediaItem().mediaId == downloadId) {
                // Delete Poster
                val posterPath: String?

                try {
                    var dlJson: JSONObject
                    var posterFile: File

                    // The data holds the UTF-8 JSON written by buildDownloadRequest. org.json
                    // drops keys put with a null value, so a download saved without a poster has
                    // no "posterPath". getString then throws JSONException, which is logged here,
                    // and caption deletion still runs.
                    dlJson = JSONObject(String(dlRequest.data!!, Charsets.UTF_8))
                    posterPath = dlJson.getString("posterPath")
                    posterFile = File(posterPath)
                    // delete returns false when the file is already gone, and only successful
                    // deletions are logged.
                    val wasDeleted = posterFile.delete()
                    if (wasDeleted) {
                        Logger.debug(TAG, "Poster for mediaId $downloadId is deleted")
                    }
                } catch (e: JSONException) {
                    var stacktrace: String = Log.getStackTraceString(e)
                    Logger.error(TAG, stacktrace)
                }


                // Delete Captions
                val captionPaths = DownloadUtil.getCaptionPaths(dlRequest)

                for (path in captionPaths) {
                    var captionFile: File = File(path)
                    val wasDeleted = captionFile.delete()
                    if (wasDeleted) {
                        Logger.debug(TAG, "Caption ${Uri.parse(path).lastPathSegment} for mediaId $downloadId is deleted")
                    }
                }
                break
            }
        }

        // Reads the index and may throw IOException to the caller. An id missing from the index
        // returns here, after any matching files above were already deleted.
        val removedDownload: Download = getDownload(downloadId) ?: return

        val saveOfflineStatus = DownloadStatus.getDownloadStatus(removedDownload)
        val localStorageFolder: String? = saveOfflineStatus.localStorageFolder

        //if shared folder is homed in app folder
        if (localStorageFolder != null
            && localStorageFolder.contains(DownloadUtil.getOfflineDirectory(appContext).absolutePath)
        ) {
            DownloadUtil.getDownloadManager(appContext).removeDownload(downloadId)
            return
        }

        // Posted to the main looper, so the service command is sent from the main thread whichever
        // thread called removeDownload.
        val mHandler = Handler(Looper.getMainLooper())
        mHandler.post(
            { DownloadService.sendRemoveDownload(appContext, VdoDownloadService::class.java, downloadId, startInForeground) }
        )
    }

    @Throws(IOException::class)
    fun getDownload(downloadId: String): Download? {
        return downloadIndex.getDownload(downloadId)
    }

    /*
    * 1. Filter downloads items based on state
    * 2. Return map of uri vs download item, or all downloads if no states are given
    * */
    fun getDownloadsByStatus(states: IntArray?): ConcurrentHashMap<Uri, Download> {

        // With null or empty states this returns the live shared map itself, not a copy, so
        // callers see later updates.
        val downloadArray = downloads
        if (states == null || states.size == 0) {
            return downloadArray
        }

        val filteredDownloads =
            ConcurrentHashMap<Uri, Download>()
        // A download is keyed by its URI, so it appears once even when listed states repeat. For
        // example, states [A, B] give every download whose computed status is A or B.
        for (state in states) {
            for (entry in downloadArray.entries) {
                val download = entry.value
                val saveOfflineStatus = DownloadStatus.getDownloadStatus(download)
                // Compares the status derived by DownloadStatus.getDownloadStatus, not
                // Download.state.
                if (saveOfflineStatus.status == state) {
                    filteredDownloads[download.request.uri] = download
                }
            }
        }

        return filteredDownloads
    }

    /**
     * Supports null or empty states, also provides ids of current saved offline media to listeners.
     */
    fun getDownloadStatuses(ids: Array<String?>?, downloadStates: IntArray?): List<DownloadStatus> {
        val downloadArray = getDownloadsByStatus(downloadStates)
        val downloadStatusArray: MutableList<DownloadStatus> =
            ArrayList<DownloadStatus>()
        val savedOfflineMediaIds: MutableSet<String> =
            HashSet<String>()
        for (entry in downloadArray.entries) {
            val download = entry.value
            val saveOfflineStatus = DownloadStatus.getDownloadStatus(download)
            // A null ids array keeps every download; a non-null array keeps only the listed media
            // ids, so an empty array keeps none.
            if (ids != null) {
                if (!listOf<String?>(*ids)
                        .contains(saveOfflineStatus.mediaInfo?.mediaId)
                ) {
                    continue
                }
            }
            downloadStatusArray.add(saveOfflineStatus)
            savedOfflineMediaIds.add(saveOfflineStatus.mediaInfo!!.mediaId)
        }

        // Every listener gets the ids found by this query, so a filtered query reports a filtered
        // set.
        for (listener in listeners) {
            listener.onSavedMediaIdsChanged(savedOfflineMediaIds)
        }
        return downloadStatusArray
    }

    //To identify download in saved offline page.
    fun getSavedOfflineStatuses(
        ids: Array<String?>?, downloadStates: IntArray?,
        savedOffline: Boolean
    ): MutableList<DownloadStatus> {
        // Same filtering as getDownloadStatuses, with one more test on isSavedOffline. reportError
        // calls it with true to decide whether the failing media is already saved offline.
        val downloadArray = getDownloadsByStatus(downloadStates)

        val downloadStatusArray: MutableList<DownloadStatus> =
            ArrayList<DownloadStatus>()
        val savedOfflineMediaIds: MutableSet<String> =
            HashSet<String>()

        for (entry in downloadArray.entries) {
            val download = entry.value
            val saveOfflineStatus = DownloadStatus.getDownloadStatus(download)

            // Keeps only downloads whose saved-offline flag equals the argument. Both false and
            // true are valid filters.
            if (saveOfflineStatus.isSavedOffline != savedOffline) {
                continue
            }

            if (ids != null) {
                if (!listOf<String?>(*ids)
                        .contains(saveOfflineStatus.mediaInfo!!.mediaId)
                ) {
                    continue
                }
            }
            downloadStatusArray.add(saveOfflineStatus)
            savedOfflineMediaIds.add(saveOfflineStatus.mediaInfo!!.mediaId)
        }

        // This also fires when reportError calls the method, so listeners then receive a set
        // holding at most the failing media id.
        for (listener in listeners) {
            listener.onSavedMediaIdsChanged(savedOfflineMediaIds)
        }

        return downloadStatusArray
    }

    fun resumeDownload(downloadId: String) {
        val context: Context = appContext
        try {
            // STOP_REASON_NONE clears the stop reason, so the manager may run the download again.
            // Any exception is reported to OfflineStore instead of being thrown.
            DownloadService.sendSetStopReason(
                context,
                VdoDownloadService::class.java,
                downloadId,
                Download.STOP_REASON_NONE,
                startInForeground
            )
        } catch (e: Exception) {
            OfflineStore.getInstance(context).report(e, null, true)
        }
    }

    fun pauseDownload(downloadId: String) {
        val context: Context = appContext
        try {
            // Any stop reason other than STOP_REASON_NONE keeps the download stopped until
            // resumeDownload clears it.
            DownloadService.sendSetStopReason(
                context,
                VdoDownloadService::class.java,
                downloadId,
                1,
                startInForeground
            )
        } catch (e: Exception) {
            OfflineStore.getInstance(context).report(e, null, true)
        }
    }

    // Reports the current downloads to the listeners and repeats while listeners are registered
    fun notifyListeners() {
        // checkNotNull throws if DownloadUtil gives no manager.
        val downloadManager = Assertions.checkNotNull(
            DownloadUtil.getDownloadManager(
                appContext
            )
        )

        // Media3's currentDownloads leaves out downloads in terminal states, so completed and
        // failed downloads are not re-reported by this loop.
        val runningDownloads: MutableList<Download> = downloadManager.currentDownloads
        for (download in runningDownloads) {
            for (listener in listeners) {
                listener.onDownloadChanged(DownloadStatus.getDownloadStatus(download), null)
            }
        }

        // Pending posts are cleared before the next one is scheduled. Even when addListener and
        // the timer both call here, only one poll stays queued, and the loop ends once started is
        // false.
        if (started) {
            handler.removeCallbacksAndMessages(null)
            // MESSAGE_DELAY is in milliseconds, giving one report per second.
            handler.postDelayed(
                { this.notifyListeners() }, MESSAGE_DELAY.toLong()
            )
        }
    }

    /**
     * Registered on the DownloadManager in init. It keeps the tracker's map in step with the
     * manager and forwards each event to the listeners and to analytics.
     */
    private class ManagerListener(val tracker: DownloadTracker) : DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager, download: Download, finalException: Exception?
        ) {
            // The map is updated before listeners run, so a listener that queries the tracker sees
            // the new state.
            tracker.downloads[download.request.uri] = download
            val saveOfflineStatus = DownloadStatus.getDownloadStatus(download)
            for (listener in tracker.listeners) {
                listener.onDownloadChanged(saveOfflineStatus, finalException)
            }

            // Passes the request of the most recent preparer, or null if startDownload was never
            // called.
            tracker.downloadAnalytics.handleDownloadEvent(
                tracker.appContext, download, "downloadChanged", if (tracker.currentPreparer == null
                ) null else tracker.currentPreparer!!.request
            )
        }

        override fun onDownloadRemoved(manager: DownloadManager, download: Download) {
            // Removed by URI before the listeners are told, so queries made inside the callbacks
            // no longer list the download.
            tracker.downloads.remove(download.request.uri)
            for (listener in tracker.listeners) {
                listener.onDownloadRemoved(DownloadStatus.getDownloadStatus(download))
            }

            tracker.downloadAnalytics.handleDownloadEvent(
                tracker.appContext, download, "downloadRemoved", null
            )
        }
    }

    /**
     * Requests an offline DRM license off the main thread for the given DownloadRequest2. In
     * onPostExecute it either reports the error through the preparer or hands the license over and
     * builds the download request.
     */
    private class LicenseFetchTask(
        context: Context, private val spec: DownloadRequest2, private val preparer: DownloadPreparer?,
        private val helper: DownloadHelper?
    ) :
        AsyncTask<Void, Void, Void?>() {
        /**
         * Set from the license callbacks during doInBackground and read in onPostExecute.
         */
        private var error: CodedException? = null
        private var license: ContentKey? = null
        /**
         * Holds the context weakly while the task runs, and is cleared at the end of
         * onPostExecute.
         */
        private var contextRef: WeakReference<Context>?

        override fun doInBackground(vararg params: Void?): Void? {
            val context = contextRef!!.get()

            // The callbacks only record their results. onPostExecute acts on whatever they have
            // set by the time requestLicense returns.
            val licenseHelper = OfflineLicenseHelper2(context, spec,
                object : LicenseCallback {
                    override fun onLicenseResponse(licenseKey: ContentKey) {
                        license = licenseKey
                    }
                    override fun onError(e: CodedException) {
                        error = e
                    }
                })
            licenseHelper.requestLicense()

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            val localPreparer: DownloadPreparer? = preparer
            // An error takes priority over a license. preparer must be non-null here, or the !!
            // throws.
            if (error != null) {
                Logger.error(TAG, "Failed to fetch offline DRM license")
                localPreparer!!.reportError(error!!.code, error!!.subcode, error!!.detail)
                return
            } else if (license != null && license!!.bytes != null) {
                val localHelper: DownloadHelper? = helper
                // The license is set before the build because addDownload attaches its bytes as
                // the key set id.
                localPreparer!!.drmLicense = license

                try {
                    localPreparer.buildDownloadRequest(localHelper!!)
                } catch (e: JSONException) {
                    val stackTrace: String = Log.getStackTraceString(e)
                    Logger.error(TAG, stackTrace)
                }
            }
            contextRef = null
        }

        init {
            contextRef = WeakReference(context)
        }
    }

    /** Prepares a download, fetches its offline license if needed and hands it to the download service.  */
    class DownloadPreparer(
        tracker: DownloadTracker,
        downloadHelper: DownloadHelper,
        downloadRequest: DownloadRequest
    ) : DownloadHelper.Callback, FileDownloadHelper.Listener {
        /**
         * The caller's request. It supplies the spec, the JSON metadata, the track choices, the
         * failure status and the analytics data.
         */
        var request: DownloadRequest
        /**
         * Filled in by LicenseFetchTask. addDownload reads its bytes when requireKeySet is set,
         * and buildDownloadRequest copies its type and name into the JSON.
         */
        var drmLicense: ContentKey? = null

        private val owner: DownloadTracker
        private val fileDownloader: FileDownloadHelper // Downloads poster and caption files
        /**
         * Built in onPrepared. buildDownloadRequest dereferences it with !!, so it must be set
         * before that method runs.
         */
        private var drmSpec: DlServiceSpec? = null

        /**
         * Recomputed on each read as "<offline dir>/exoplayer". It is stored as localStorageFolder
         * and is passed to analytics on errors.
         */
        private val downloadFolder: String
            get() {
                val mediaFolderPath = (DownloadUtil.getOfflineDirectory(owner.appContext).toString()
                        + File.separator + "exoplayer")
                return mediaFolderPath
            }

        init {
            // The fields are set before startPreparation because preparation callbacks use owner,
            // request and fileDownloader.
            owner = tracker
            request = downloadRequest
            fileDownloader = FileDownloadHelper()
            startPreparation(downloadHelper)
        }

        /**
         * Initializes the preparation for download
         *
         * When targeting API 34 or higher, the application is expected to declare the
         * FOREGROUND_SERVICE_DATA_SYNC permission in its manifest.
         * @param helper reference of DownloadHelper which is responsible for download of media items.
         */
        private fun startPreparation(helper: DownloadHelper) {
            val context = owner.appContext
            val pm = context.packageManager
            val applicationInfo: ApplicationInfo = context.applicationInfo
            // Checks apply only when the app targets API 34 or higher. On an older device the
            // grant check is skipped, but the manifest declaration check still runs.
            if (applicationInfo.targetSdkVersion >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    pm.checkPermission(
                        Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC, context.packageName
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // A failed check reports through reportError and returns, so the helper is
                    // never prepared and no download is added.
                    reportPermissionError(context, R.string.vdo_download_permission_required)
                    return
                }

                try {
                    // A null requestedPermissions array becomes an empty list, so an app that
                    // declares no permissions fails this check.
                    val info = pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                    if (!listOf(*info.requestedPermissions.orEmpty())
                            .contains(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
                    ) {
                        reportPermissionError(context, R.string.vdo_download_permission_required)
                        return
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    Logger.error(TAG, e.message)
                }
            }

            helper.prepare(this)
            fileDownloader.setListener(this)
        }


        /**
         * Logs the message from FeatureFlags, then reports the error with subCode -1 so no
         * httpStatus is added. The detail comes from the resource string.
         */
        fun reportPermissionError(context: Context, errorMessageResId: Int) {
            Logger.error(
                "VdoDownloadManager", "Error : "
                        + VdoDownloadManager.ERROR_DOWNLOAD_PERMISSION_MISSING + ", "
                        + FeatureFlags.instance.getMessage(
                    context, "VDO_DOWNLOAD_PERMISSION_REQUIRED", errorMessageResId
                )
            )
            reportError(
                VdoDownloadManager.ERROR_DOWNLOAD_PERMISSION_MISSING,
                -1,
                context.resources.getString(errorMessageResId)
            )
        }

        /**
         * Builds a failed DownloadStatus for the preparer's media, sends it to every listener's
         * onFailed and records it with analytics.
         */
        fun reportError(errorCode: Int, subCode: Int, detail: String?) {
            var errorDetail: String?
            try {
                val logMessage = JSONObject()
                // The detail is added only when Logger.isEmpty says it has text.
                if (!Logger.isEmpty(detail)) {
                    logMessage.put("message", detail)
                }
                // Only a positive subCode is written. For example, detail "Not Found" with subCode
                // 404 gives {"message":"Not Found","httpStatus":404}, while subCode -1 gives
                // {"message":"Not Found"}.
                if (subCode > 0) {
                    logMessage.put("httpStatus", subCode)
                }
                // An empty object becomes null, so no detail is passed on.
                errorDetail = if (logMessage.length() > 0) logMessage.toString() else null
            } catch (e: JSONException) {
                val stackTrace: String = Log.getStackTraceString(e)
                Logger.error(TAG, stackTrace)
                errorDetail = null
            }

            val errorMap = ErrorMsgProvider.getInstance(owner.appContext)
                .errors
            // A code known to ErrorMsgProvider uses its mapped message, and the JSON detail is
            // then discarded. Unknown codes carry the detail.
            val newMessage =
                if (errorMap.containsKey(errorCode)) errorMap[errorCode]!!.message else errorDetail
            // downloadOptions must be present, or the !! throws before any listener is told.
            val request = request!!
            val optionsRequest = request.downloadSelections.downloadOptions
            val vdoRequest = optionsRequest!!

            // The last argument is true when the media already has a saved-offline status.
            // Computing it also triggers onSavedMediaIdsChanged through getSavedOfflineStatuses.
            val savedOfflineStatus = DownloadStatus.createForFailed(
                vdoRequest.mediaInfo,
                null,
                errorCode,
                newMessage,
                0,
                System.currentTimeMillis(),
                -1,
                0,
                0,
                null,
                !owner.getSavedOfflineStatuses(arrayOf(vdoRequest.mediaId), null, true)
                    .isEmpty()
            )

            for (listener in owner.listeners) {
                listener.onFailed(
                    request!!.downloadSelections.downloadOptions!!.mediaId, savedOfflineStatus
                )
            }

            // drmSpec is still null when the failure happens before onPrepared builds it.
            owner.downloadAnalytics.handleStatusChange(
                owner.appContext, savedOfflineStatus, "downloadError",
                drmSpec, request, downloadFolder
            )
        }

        /**
         * Derives the poster, scrub and caption file paths and the JSON metadata, applies the
         * chosen track overrides to period 0 and adds the download. Poster and caption files are
         * fetched only after that. drmSpec must already be set.
         */
        @Throws(JSONException::class)
        fun buildDownloadRequest(helper: DownloadHelper) {
            val optionsRequest = request.downloadSelections.downloadOptions
            // downloadOptions must be an OptionsRequest; anything else, including null, throws at
            // this cast.
            val vdoRequest: OptionsRequest = optionsRequest as OptionsRequest
            val optionRequest: OptionsRequest = optionsRequest
            var posterPath: String? = null

            val posterUrl: String? = optionRequest.posterUrl
            if (posterUrl == null) {
                posterPath = null
            } else {
                var offlineDir = DownloadUtil.getOfflineDirectory(owner.appContext).toString()
                // The file name is the media id and the last path segment of the URL. For example,
                // a URL ending in /img/p.jpg gives "<offline dir>/posters/<mediaId>-p.jpg". Scrubs
                // and captions are built the same way under "scrubs" and "captions".
                posterPath = (offlineDir + File.separator + "posters" + File.separator
                        + optionRequest.mediaId + "-" + Uri.parse(optionRequest.posterUrl).lastPathSegment)
            }

            val localStorageFolder: String? = downloadFolder

            val scrubUrl = vdoRequest.scrubUrl
            val scrubPath: String?
            if (scrubUrl != null && scrubUrl.isNotEmpty()) {
                val scrubUrlDl = vdoRequest.scrubUrl
                val offlineDir =
                    DownloadUtil.getOfflineDirectory(owner.appContext).toString()
                scrubPath = (offlineDir + File.separator + "scrubs" + File.separator
                        + vdoRequest.mediaId + "-" + Uri.parse(scrubUrlDl).lastPathSegment)
            } else {
                scrubPath = null
            }

            // captions must be non-null; an empty list gives an empty "captions" array.
            val captions = vdoRequest.captions!!
            val captionsAndPaths: MutableList<Pair<String, Caption>> = ArrayList()
            for (caption in captions) {
                val offlineDir =
                    DownloadUtil.getOfflineDirectory(owner.appContext).toString()
                val captionPath = (offlineDir + File.separator + "captions" + File.separator
                        + vdoRequest.mediaId + "-" + Uri.parse(caption.url).lastPathSegment)
                captionsAndPaths.add(Pair<String, Caption>(captionPath, caption))
            }

            val jsonData = JSONObject()
            var saveOffline: Boolean
            val savedOffline = owner.requireKeySet
            saveOffline = !savedOffline
            // drmSpec is set by onPrepared before any path reaches here; toJson supplies the
            // "dlspec" value.
            val spec = drmSpec!!.toJson()

            val arrayCaptions = JSONArray()
            for (captionData in captionsAndPaths) {
                val captionObject = JSONObject()
                captionObject.put("caption_path", captionData.first)
                captionObject.put("caption_info", Caption.toJSON(captionData.second))
                arrayCaptions.put(captionObject)
            }
            // org.json removes a key whose value is null, so a null poster or scrub path leaves no
            // entry in the stored JSON.
            try {
                jsonData.put("title", request.downloadSelections.downloadOptions!!.mediaInfo!!.title)
                jsonData.put("displayTitle", request.notificationTitle)
                jsonData.put(
                    "description", request.downloadSelections.downloadOptions!!
                        .mediaInfo!!.description
                )
                jsonData.put("displayDescription", request.notificationDescription)
                jsonData.put("posterPath", posterPath)
                jsonData.put("dlspec", spec)
                jsonData.put("localStorageFolder", localStorageFolder)
                jsonData.put("saved_offline", saveOffline)
                jsonData.put("scrub_path", scrubPath)
                jsonData.put("captions", arrayCaptions)

                // A local copy lets the null checks smart-cast a property that another thread may
                // set.
                val drmLicense = this.drmLicense
                if (drmLicense != null) {
                    if (drmLicense.type != null) {
                        jsonData.put("securityLevel", drmLicense.type)
                    }
                    if (drmLicense.name != null) {
                        jsonData.put("annotationCode", drmLicense.name)
                    }
                }
            } catch (e: JSONException) {
                Logger.error(TAG, Log.getStackTraceString(e))
            }

            // With no periods, the whole stream is added without track overrides, and no poster or
            // caption files are fetched because of the return.
            if (helper.periodCount == 0) {
                Logger.debug(TAG, "No periods found. Downloading entire stream.")
                val mediaId = optionsRequest.mediaId
                addDownload(helper, mediaId, jsonData)

                return
            }

            // Selections for period 0 are cleared, and the overrides below are built on top of the
            // default parameters.
            helper.clearTrackSelections(0)
            val trackSelectorParams = owner.trackSelectorParameters!!.buildUpon()
            val trackGroupArrays: List<Tracks.Group> = helper.getTracks(0).groups
            var allIndicesValid = true
            // Each selected index points into availableTracks, whose id is parsed into a group
            // index and a track index. A negative result means the id could not be parsed.
            for (index in request.downloadSelections.selectedTrackIndices!!) {
                val availableTrack = request.downloadSelections.downloadOptions!!.availableTracks[index]
                val groupIndex = Logger.parseGroupIndex(availableTrack.id)
                val trackIndex = Logger.parseTrackIndex(availableTrack.id)
                // One bad id stops the loop, and no selection is added, so period 0 keeps the
                // cleared selection.
                if (groupIndex < 0 || trackIndex < 0) {
                    Logger.error(
                        TAG, String.format(
                            Locale.US,
                            "bad index + [%d, %d]",
                            groupIndex,
                            trackIndex
                        )
                    )
                    allIndicesValid = false
                    break
                }

                // A group index past the end of the groups list throws IndexOutOfBoundsException.
                val trackGroupArray: Tracks.Group = trackGroupArrays[groupIndex]
                // Only video, audio and caption tracks get an override; other types are skipped.
                if (availableTrack.type == Track.TYPE_VIDEO || availableTrack.type == Track.TYPE_AUDIO || availableTrack.type == Track.TYPE_CAPTIONS) {
                    val override: TrackSelectionOverride = TrackSelectionOverride(
                        trackGroupArray.mediaTrackGroup, trackIndex
                    )
                    // Media3's addOverride replaces any earlier override for the same track group.
                    // For example, selecting tracks 0 and 2 of one group keeps only track 2.
                    trackSelectorParams.addOverride(override)
                }
            }
            // The track selection is only applied when every selected index was resolved
            if (allIndicesValid) {
                helper.addTrackSelection(0, trackSelectorParams.build())
            }

            val mediaId: String = optionsRequest.mediaId
            addDownload(helper, mediaId, jsonData)

            // Files are fetched after addDownload, so their completion events can find the new
            // download in the map.
            if (posterUrl != null && posterPath != null && posterPath.isNotEmpty()) {
                fileDownloader.downloadFile(optionRequest.posterUrl, posterPath, optionsRequest.mediaId)
            }

            for (captionData in captionsAndPaths) {
                fileDownloader.downloadFile(captionData.second.url, captionData.first, optionsRequest.mediaId)
            }
        }

        /**
         * The JSON is stored as UTF-8 request data, and removeDownload later parses it back. The
         * helper is released only after the service call succeeds.
         */
        fun addDownload(helper: DownloadHelper, mediaId: String, jsonData: JSONObject) {
            // The request id is the media id, which is also what removeDownload and
            // onFileDownloaded match against.
            val tracker = owner
            val downloadRequest = helper.getDownloadRequest(
                mediaId, jsonData.toString().toByteArray(Charsets.UTF_8)
            )

            // When requireKeySet is set, the license bytes become the key set id, so drmLicense
            // must already be filled in by LicenseFetchTask.
            val requestAdd: androidx.media3.exoplayer.offline.DownloadRequest =
                if (tracker.requireKeySet)
                    downloadRequest.copyWithKeySetId(drmLicense!!.bytes)
                else downloadRequest

            val context = tracker.appContext

            try {
                // Sends the add command to VdoDownloadService in the foreground mode given by
                // startInForeground. Exceptions are reported to OfflineStore.
                DownloadService.sendAddDownload(
                    context, VdoDownloadService::class.java, requestAdd, tracker.startInForeground
                )
                helper.release()
            } catch (e: java.lang.Exception) {
                OfflineStore.getInstance(context).report(e, null, true)
            }
        }

        override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
            val request = request
            var format: Format? = null
            // The first format carrying DrmInitData, across all periods, renderers and groups,
            // marks the content as protected. If none is found, the request is built at once from its
            // spec, with no license.
            search@ for (periodIndex in 0 until helper.periodCount) {
                val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo =
                    helper.getMappedTrackInfo(periodIndex)
                for (k in 0 until mappedTrackInfo.rendererCount) {
                    val trackGroups: TrackGroupArray = mappedTrackInfo.getTrackGroups(k)
                    for (l in 0 until trackGroups.length) {
                        val trackGroup = trackGroups.get(l)
                        for (i in 0 until trackGroup.length) {
                            val candidate = trackGroup.getFormat(i)
                            if (candidate.drmInitData != null) {
                                format = candidate
                                break@search
                            }
                        }
                    }
                }
            }

            // For unprotected content, the spec and request are built straight away, and a
            // JSONException is only logged.
            if (format == null) {
                try {
                    drmSpec = buildSpec(request)
                    buildDownloadRequest(helper)
                } catch (e: JSONException) {
                    val stackTrace: String = Log.getStackTraceString(e)
                    Logger.error(TAG, stackTrace)
                }
                return
            }

            // DRM content on SDK levels below 18 stops here with a log line only.
            if (Util.SDK_INT < 18) {
                Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18")
                return
            }


            //check if the asset has pssh box
            val drmInitData = format.drmInitData

            // True as soon as any scheme entry carries data.
            var hasPSSH = false
            if (drmInitData != null) {
                for (i in 0 until drmInitData.schemeDataCount) {
                    if (drmInitData.get(i).hasData()) {
                        hasPSSH = true
                        break
                    }
                }
            }

            if (!hasPSSH) {
                Log.e(
                    TAG, ("Downloading content where DRM scheme data is not located in the manifest is not supported")
                )
                return
            }

            //Builds drm spec
            try {
                // If buildSpec throws, drmSpec keeps its earlier value. The conversion below then
                // receives that value, and its JSON or null failures are reported as
                // ERROR_INVALID_DOWNLOAD_SPEC.
                drmSpec = buildSpec(request)
            } catch (e: JSONException) {
                val stackTrace: String = Log.getStackTraceString(e)
                Logger.error(TAG, stackTrace)
            }

            val drmRequest: DownloadRequest2
            try {
                val spec: SpecConverter =
                    SpecConverter(drmSpec, request.downloadSelections.downloadOptions!!.mediaId)
                drmRequest = spec.toSpecInfo()
            } catch (e: JSONException) {
                val stackTrace: String = Log.getStackTraceString(e)
                Logger.error(TAG, stackTrace)

                val errCode = VdoDownloadManager.ERROR_INVALID_DOWNLOAD_SPEC
                // For example, a JSONException produces the message "Invalid spec: JSONException".
                val newMessage = "Invalid spec: " + e.javaClass.simpleName
                reportError(errCode, -1, newMessage)
                return
            } catch (e: NullPointerException) {
                val stackTrace: String = Log.getStackTraceString(e)
                Logger.error(TAG, stackTrace)
                reportError(
                    VdoDownloadManager.ERROR_INVALID_DOWNLOAD_SPEC, -1, "Invalid spec: " + e.javaClass.simpleName
                )
                return
            }

            val tracker = owner
            // With requireKeySet, building moves to LicenseFetchTask.onPostExecute once the
            // license arrives. Otherwise the request is built now without a license.
            if (tracker.requireKeySet) {
                val task = LicenseFetchTask(tracker.appContext, drmRequest, this, helper)
                task.execute()
                return
            }

            try {
                buildDownloadRequest(helper)
            } catch (e: JSONException) {
                val stackTrace: String = Log.getStackTraceString(e)
                Logger.error(TAG, stackTrace)
            }
        }

        /**
         * Every preparation failure is reported as ERROR_UNKNOWN with subCode -1. Only the message
         * distinguishes live content.
         */
        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            val message: String? =
                if (e is DownloadHelper.LiveContentUnsupportedException) {
                    "Downloading live content unsupported"
                } else {
                    "Failed to start download"
                }
            Logger.error(TAG, message)
            val errCode = VdoDownloadManager.ERROR_UNKNOWN
            val newMessage = message
            reportError(errCode, -1, newMessage)
        }


        override fun onFileDownloaded(mediaId: String) {
            // Re-notifies listeners with the status of the download that the fetched file belongs to

            val tracker = owner
            var dl: Download? = null


            // A linear search of the map by media id that stops at the first match.
            for (download in tracker.downloads.values) {
                if (download.request.toMediaItem().mediaId == mediaId) {
                    dl = download
                    break
                }
            }

            // A file for media with no tracked download produces no callback.
            if (dl != null) {
                for (listener in tracker.listeners) {
                    listener.onDownloadChanged(DownloadStatus.getDownloadStatus(dl!!), null)
                }

                tracker.downloadAnalytics
                    .handleDownloadEvent(tracker.appContext, dl!!, "downloadChanged", null)
            }
        }

        companion object {
            /**
             * Collects the ids of the selected audio and video tracks only, in selection order,
             * and builds the spec with storage path "<localStorageFolder>/<mediaId>". For example,
             * selections video "v1", caption "c1" and audio "a1" give {"tids":["v1","a1"]}.
             */
            @Throws(JSONException::class)
            fun buildSpec(request: DownloadRequest): DlServiceSpec {
                val optionsRequest = request.downloadSelections.downloadOptions as OptionsRequest

                val tids = JSONObject()
                val tracks = JSONArray()
                for (index in request.downloadSelections.selectedTrackIndices!!) {
                    val t: Track =
                        optionsRequest.availableTracks[index]
                    when (t.type) {
                        Track.TYPE_AUDIO -> {
                            tracks.put(t.id)
                        }

                        Track.TYPE_VIDEO -> {
                            tracks.put(t.id)
                        }

                        else -> {}
                    }
                }
                tids.put("tids", tracks)
                val localStoragePath = request.localStorageFolder + File.separator + optionsRequest.mediaId

                val licenseRequest = optionsRequest.licenseJson

                // The format is fixed to "dash". playbackInfo, manifestUrl, licenseUrl and
                // licenseJson must all be non-null, or the !! throws.
                val specBuilder: DlServiceSpec.Builder =
                    DlServiceSpec.Builder(
                        optionsRequest.mediaId,
                        localStoragePath,
                        "dash",
                        optionsRequest.playbackInfo!!,
                        optionsRequest.manifestUrl!!,
                        optionsRequest.licenseUrl!!,
                        optionsRequest.serverUrl,
                        licenseRequest!!,
                        tids.toString()
                    )
                specBuilder.addPosition(0, optionsRequest.posterUrl)
                return specBuilder.build()
            }
        }
    }

    init {
        // Only the application context is kept.
        this.appContext = context.getApplicationContext()
        this.listeners = CopyOnWriteArraySet<TrackerListener>()
        this.downloads =
            ConcurrentHashMap<Uri, Download>()
        this.downloadIndex = manager.downloadIndex
        this.trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
        managerListener = ManagerListener(this)
        // The listener is registered before the index is loaded, so events that arrive during the
        // load also reach the map.
        manager.addListener(managerListener)

        handler = Handler(Looper.getMainLooper())

        downloadAnalytics = DownloadSessionManager.getInstance()

        // Loads every indexed download into the map on a background thread. Until it finishes, the
        // map may be incomplete, and ConcurrentHashMap lets this thread and ManagerListener write
        // at the same time.
        AsyncTask.execute(Runnable {
            try {
                // use closes the cursor even when reading throws.
                downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        val download = cursor.download
                        downloads[download.request.uri] = download
                    }
                }
            } catch (e: IOException) {
                // A read failure is logged, and the map keeps whatever was loaded before it.
                Log.w(TAG, "Failed to refresh downloads", e)
            }
        })
    }

    companion object {
        private val TAG: String = "DownloadTracker"
        /**
         * Delay in milliseconds between polling reports in notifyListeners.
         */
        private val MESSAGE_DELAY: Int = 1000
    }
}
