package com.ralronia.aegis.offline;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import com.ralronia.aegis.VdoCrashlytics;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.manifest.ManifestStore;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.offline.OptionsRequest;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for managing offline downloads.
 */
public class VdoDownloadManager {

    /**
     * Status of media is unknown or unavailable.
     */
    public static final int STATUS_NOT_FOUND = 1;
    /**
     * Media has been queued but downloads for it have not been started yet.
     */
    public static final int STATUS_PENDING = 2;
    /**
     * Download is in progress.
     */
    public static final int STATUS_DOWNLOADING = 3;
    /**
     * Download is paused.
     */
    public static final int STATUS_PAUSED = 4;
    /**
     * Download has completed successfully.
     */
    public static final int STATUS_COMPLETED = 5;
    /**
     * Download has failed permanently.
     */
    public static final int STATUS_FAILED = 6;
    /**
     * Media has been removed, and cached media files are being deleted.
     */
    public static final int STATUS_REMOVING = 7;
    /**
     * Download is restarting.
     */
    public static final int STATUS_RESTARTING = 8;


    /**
     * Reason for paused downloads: explicit pause by a call to stopDownloads().
     */
    public static final int PAUSED_EXPLICIT = 1;
    /**
     * Reason for paused downloads: Queued for wifi.
     */
    public static final int PAUSED_QUEUED_FOR_WIFI = 2;
    /**
     * Reason for paused downloads: unknown.
     */
    public static final int PAUSED_UNKNOWN = 3;
    /**
     * Reason for paused downloads: network is unavailable.
     */
    public static final int PAUSED_WAITING_FOR_NETWORK = 4;
    /**
     * Reason for paused downloads: retry after a delay.
     */
    public static final int PAUSED_WAITING_TO_RETRY = 5;



    /**
     * Error: unknown error.
     */
    public static final int ERROR_UNKNOWN = 1001;
    /**
     * Error: cannot resume download.
     */
    public static final int ERROR_CANNOT_RESUME = 1002;
    /**
     * Error: invalid download specification.
     */
    public static final int ERROR_INVALID_DOWNLOAD_SPEC = 1005;
    /**
     * Error: error in DownloadManager
     */
    public static final int ERROR_DOWNLOAD_MANAGER = 1006;
    /**
     * Error: cannot download because permission to write media is missing.
     */
    public static final int ERROR_DOWNLOAD_PERMISSION_MISSING = 1007;

    /**
     * Error: unhandled http status code.
     */
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1010;
    /**
     * Request denied by the server.
     */
    public static final int ERROR_SERVER_DENIED = 1011;
    /**
     * Error: server internal error.
     */
    public static final int ERROR_SERVER_ERROR = 1012;
    /**
     * Error in http data.
     */
    public static final int ERROR_HTTP_DATA_ERROR = 1015;
    /**
     * Error: Too many redirects.
     */
    public static final int ERROR_TOO_MANY_REDIRECTS = 1016;
    /**
     * No storage device present.
     */
    public static final int ERROR_DEVICE_NOT_FOUND = 1032;
    /**
     * Local file already exists.
     */
    public static final int ERROR_FILE_ALREADY_EXISTS = 1033;
    /**
     * Generic File error
     */
    public static final int ERROR_FILE_ERROR = 1031;
    /**
     * Insufficient space to store requested file.
     */
    public static final int ERROR_INSUFFICIENT_SPACE = 1035;
    /**
     * Permission denied writing file to disk.
     */
    public static final int ERROR_FILE_PERMISSION_DENIED = 1036;
    /**
     * Error occurred when fetching a license
     */
    public static final int ERROR_LICENSE = 1050;
    /**
     * Play Integrity verification failed for the license
     */
    public static final int ERROR_LICENSE_PLAY_INTEGRITY_VERIFICATION_FAILED = 1051;
    /**
     * Network connection error: trust anchor not found.
     */
    public static final int ERROR_NETWORK_CONNECTION_ERROR_TRUST_ANCHOR_NOT_FOUND = 1052;
    /**
     * Network connection error when fetching a license
     */
    public static final int ERROR_LICENSE_NETWORK_CONNECTION_ERROR = 1053;
    /**
     * Error: unable to perform operation in database.
     */
    public static final int ERROR_DATABASE = 1040;
    /**
     * DRM error
     */
    public static final int ERROR_DRM = 1060;

    private static VdoDownloadManager instance;

    /**
     * Returns a singleton instance of the VdoDownloadManager.
     *
     * @param context The application context.
     * @return A singleton instance of the VdoDownloadManager.
     */
    @SuppressWarnings("ConstantConditions")
    public static synchronized VdoDownloadManager getInstance(
            @NonNull Context context) {
        return getInstance(context, null);
    }

    /**
     * Returns a singleton instance of the VdoDownloadManager.
     *
     * @param context            The application context.
     * @param clientSessionToken The client session token.
     * @return A singleton instance of the VdoDownloadManager.
     */
    public static synchronized VdoDownloadManager getInstance(@NonNull Context context,
                                                              @Nullable String clientSessionToken) {
        // The first call creates the instance, and later calls return it whatever context is
        // passed.
        if (instance == null) {
            instance = new VdoDownloadManager(context);
        }
        return instance;
    }

    private final EventForwarder eventForwarder = new EventForwarder(this);

    private volatile boolean listening = false;

    private VdoDownloadManager(Context context) {
        // The instance lives in a static field, so it keeps the application context rather than
        // the context passed in.
        this.context = context.getApplicationContext();
        VdoCrashlytics.initialize(this.context);

        this.eventListeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread workerThread = new HandlerThread("VdoDownloadManager");
        workerThread.start();

        workHandler = new Handler(workerThread.getLooper());

        // for deletion operations, do it in separate thread
        HandlerThread deleteHandlerThread = new HandlerThread("VdoDownloadManager-DEL");
        deleteHandlerThread.start();
        deleteHandler = new Handler(deleteHandlerThread.getLooper());

        this.downloadController = DownloadUtil.getDownloadTracker(this.context);
        this.usageLog = UsageSyncScheduler.getInstance(this.context);

        // clean up leftover entries
        deleteHandler.post(() -> {
            try {
                OfflineStore store = OfflineStore.getInstance(this.context);
                store.setDataFetchConfig(OfflineStore.DataFetchConfig.BOTH);

                Cursor cursor = store.queryLeftoverEntries();
                assert cursor != null;
                // The array is sized from the cursor count, and moveToNext starts before the first
                // row, so each row fills one slot.
                String[] mediaIds = new String[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    mediaIds[i] = cursor.getString(cursor.getColumnIndex(VdoOfflineSchema.COLUMN_MEDIA_ID));
                    i++;
                }
                cursor.close();

                remove(mediaIds);
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        });
    }


    /**
     * Add listener for callbacks about events related to downloads.
     *
     * @param listener Listener to be added.
     */
    public void addEventListener(EventListener listener) {
        usageLog.logCaller();
        if (listener != null) {
            eventListeners.add(listener);
        }
        // The listening flag keeps the forwarder from being registered with the tracker more than
        // once.
        if (!eventListeners.isEmpty() && !listening) {
            downloadController.addListener(eventForwarder);
            listening = true;
        }
    }

    /**
     * Queue a download specification to be processed in future.
     * <p>
     * This method is deprecated and should now use {@link #saveOffline(DownloadRequest)} instead.
     *
     * @param downloadSpec Download specification. Must contain the options received for downloading
     *                     appropriate media. See {@link OptionsRequest}.
     * @deprecated Use {@link #saveOffline(DownloadRequest)} instead.
     */
    @Deprecated
    public void enqueue(@NonNull DownloadRequest downloadSpec) {
        usageLog.logCaller();
        startDownload(downloadSpec, true);
    }

    /**
     * Queue a download specification to be processed in future.
     * <p>
     * This method has the same role as the deprecated {@link #enqueue(DownloadRequest)} method.
     *
     * @param downloadSpec Download specification. Must contain the options received for downloading
     *                     appropriate media. See {@link OptionsRequest}.
     */
    public void enqueueV2(@NonNull DownloadRequest downloadSpec) {
        usageLog.logCaller();
        startDownload(downloadSpec, true);
    }

    /**
     * Returns a map of mediaIds with their last played times, for the given list of mediaIds.
     *
     * @param mediaIds Media ids for which last played time should be retrieved.
     * @return A map with mediaId keys and their last played times, as objects of type {@link Date}.
     */
    public Map<String, Date> getMediaIdLastPlayedTimeMap(String[] mediaIds) {
        this.usageLog.logCaller();
        OfflineStore store = OfflineStore.getInstance(this.context);
        return store.getLastPlayedTimes(mediaIds);
    }

    /**
     * Get all {@link DownloadStatus} objects of saved media that match given filters.
     *
     * @param query    Query object to filter media based on media id or status.
     * @param listener to receive result of query.
     */
    public void getSavedMediaItems(@NonNull Query query, @NonNull QueryResultListener listener) {
        usageLog.logCaller();

        // new Handler() binds to the calling thread's looper, so the caller must have a Looper or
        // this constructor throws. The result is delivered back on that thread.
        final Handler handler = new Handler();
        workHandler.post(() -> {
            String[] mediaIds = query.mediaIds;
            int[] statuses = query.statuses;

            // get saved downloads
            List<DownloadStatus> savedStatuses = downloadController.getSavedOfflineStatuses(mediaIds,
                    statuses, true);
            ArrayList<DownloadStatus> statusList = new ArrayList<>(savedStatuses);
            handler.post(() -> {
                listener.onQueryResult(statusList);
            });
        });
    }

    /**
     * Deprecated. Alias for {@link #stopDownloads(String...)}.
     *
     * @param mediaIds one or more media ids..
     * @deprecated
     */
    @Deprecated
    public void pauseAllDownloads(String... mediaIds) {
        usageLog.logCaller();
        stopDownloads(mediaIds);
    }


    /**
     * Get all {@link DownloadStatus} objects that match given filters.
     * <p>
     * <b>Note:</b> {@link VdoDownloadManager.QueryResultListener#onQueryResult} is posted to the looper
     * of the calling thread.
     *
     * @param query    {@link Query} the {@link Query} object for filtering media
     * @param listener to receive result of query.
     */
    public void query(@NonNull final Query query, @NonNull final QueryResultListener listener) {
        usageLog.logCaller();

        // As in getSavedMediaItems, the caller needs a Looper. When called from the worker thread,
        // as resumeDownloads and stopDownloads do, the result is queued behind the current task.
        final Handler handler = new Handler();
        workHandler.post(() -> {
            OfflineStore store = OfflineStore.getInstance(context);
            List<DownloadStatus> statusList;
            String[] mediaIds = query.mediaIds;
            int[] statuses = query.statuses;

            // OfflineStore statuses come first in the list. A database failure leaves only the
            // tracker's statuses.
            try {
                // Pick saved downloads from OfflineStore first
                statusList = store.queryStatuses(mediaIds,
                        statuses);
            } catch (SQLiteException | IllegalStateException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                statusList = new ArrayList<>();
            }

            // then add statuses from the download tracker
            statusList.addAll(downloadController.getSavedOfflineStatuses(mediaIds,
                    statuses, false));

            final List<DownloadStatus> resultList = statusList;
            handler.post(() -> {
                listener.onQueryResult(resultList);
            });
        });
    }

    /**
     * Remove, and cancel if downloading or queued.
     *
     * @param mediaIds media ids of media to be removed.
     */
    public void remove(String... mediaIds) {
        usageLog.logCaller();
        workHandler.post(() -> deleteDownloadData(mediaIds));
    }

    /**
     * Remove listener for callbacks about events related to downloads.
     *
     * @param listener Listener to be removed.
     */
    public void removeEventListener(EventListener listener) {
        usageLog.logCaller();
        if (listener != null) {
            eventListeners.remove(listener);
        }
        // The forwarder is unregistered only when no listener remains, and the next
        // addEventListener registers it again.
        if (eventListeners.isEmpty()) {
            downloadController.removeListener(eventForwarder);
            listening = false;
        }
    }

    /**
     * Resume a single download, if it was previously stopped.
     *
     * @param mediaId the media id for which this operation is performed.
     */
    public void resumeDownload(String mediaId) {
        usageLog.logCaller();
        downloadController.resumeDownload(mediaId);
    }

    /**
     * Deprecated. Alias for {@link #resumeDownloads(String...)}.
     *
     * @deprecated
     */
    @Deprecated
    public void resumeAllDownloads(String... mediaIds) {
        usageLog.logCaller();
        resumeDownloads(mediaIds);
    }

    /**
     * Resume multiple downloads, if they were previously stopped.
     * <p>
     * Completed and failed downloads are not affected.
     *
     * @param mediaIds the media ids for which this operation is performed
     * @see #stopDownloads(String...)
     */
    public void resumeDownloads(String... mediaIds) {
        usageLog.logCaller();
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to resume");
            return; // bail-out
        }

        // Duplicates collapse and nulls are dropped, so each non-null id is resumed once.
        final HashSet<String> mediaIdSet = new HashSet<>(Arrays.asList(mediaIds));
        mediaIdSet.remove(null);

        // get saved downloads to check for cached
        List<DownloadStatus> savedStatuses = downloadController.getSavedOfflineStatuses(mediaIds,
                null, true);
        // Built on the calling thread before any work is posted. Ids found among saved downloads
        // set the last argument of the forwarded status to true.
        final HashSet<String> cachedIds = new HashSet<>();
        for (DownloadStatus status : savedStatuses) {
            cachedIds.add(status.mediaInfo.mediaId);
        }

        // run in worker thread
        workHandler.post(() -> {
            // get a list of current downloads
            query(new Query(), results -> {
                if (results.isEmpty()) {
                    Log.w(TAG, "No query results found");
                }
                else for (DownloadStatus status : results) {
                    if (status.status == STATUS_COMPLETED || status.status == STATUS_FAILED) {
                        continue; // nothing to do if complete or failed
                    }
                    for (String id : mediaIdSet) {
                        if (status.mediaInfo.mediaId.equals(id)) { // paused/pending
                            DownloadStatus state = DownloadStatus.createForRunning(status.mediaInfo,
                                    status.localStorageFolder, status.creationTimestamp, status.lastModifiedTimestamp,
                                    status.totalSizeBytes, status.bytesDownloaded, status.downloadPercent,
                                    status.poster, cachedIds.contains(id));
                            mainHandler.post(() -> eventForwarder.onDownloadChanged(state, null));
                        }
                    }
                }
            });
            // query only posts work to this same worker looper, so this loop runs before the query
            // does. The statuses it reads and the events it forwards therefore come after the
            // resume calls were issued.
            for (String id : mediaIdSet) {
                downloadController.resumeDownload(id);
            }
        });
    }

    /**
     * Queue a download request.
     *
     * @param downloadSpec Download specification. Must contain the options received for downloading
     *                     appropriate media. See {@link OptionsRequest}.
     */
    public void saveOffline(@NonNull DownloadRequest downloadSpec) {
        usageLog.logCaller();
        startDownload(downloadSpec, false);
    }

    /**
     * Set download notification helper
     *
     * @param helperClass {@link Class} of the notification helper.
     */
    public void setDownloadNotificationHelper(@Nullable Class<? extends VdoDownloadNotificationHelper> helperClass) {
        usageLog.logCaller();
        downloadController.setNotificationHelperClass(helperClass);
    }

    /**
     * Stop download.
     *
     * @param mediaId the media id for which this operation is performed.
     */
    public void stopDownload(String mediaId) {
        usageLog.logCaller();
        downloadController.pauseDownload(mediaId);
    }

    /**
     * Stop multiple downloads.
     * <p>
     * Completed and failed downloads are not affected.
     *
     * @param mediaIds the media ids for which this operation is performed.
     * @see #resumeDownloads(String...)
     */
    public void stopDownloads(String... mediaIds) {
        usageLog.logCaller();
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to pause");
            return; // bail-out
        }


        // Duplicates collapse and nulls are dropped, so each non-null id is paused once.
        final HashSet<String> mediaIdSet = new HashSet<>(Arrays.asList(mediaIds));
        mediaIdSet.remove(null);

        // get saved downloads to check for cached
        List<DownloadStatus> savedStatuses = downloadController.getSavedOfflineStatuses(
                mediaIds, null, true);
        // Built on the calling thread before any work is posted. Ids found among saved downloads
        // set the last argument of the forwarded status to true.
        final HashSet<String> cachedIds = new HashSet<>();
        for (DownloadStatus status : savedStatuses) {
            cachedIds.add(status.mediaInfo.mediaId);
        }

        // run in worker thread
        workHandler.post(() -> {

            // get a list of current downloads
            query(new Query(), results -> {
                if (results.isEmpty()) {
                    Log.w(TAG, "No query results found");
                }
                else for (DownloadStatus status : results) {
                    if (status.status == STATUS_COMPLETED || status.status == STATUS_FAILED) {
                        continue; // nothing to do if complete or failed
                    }
                    for (String id : mediaIdSet) {
                        if (status.mediaInfo.mediaId.equals(id)) { // running/pending
                            DownloadStatus state = DownloadStatus.createForPaused(status.mediaInfo,
                                    status.localStorageFolder, VdoDownloadManager.PAUSED_EXPLICIT, status.creationTimestamp,
                                    status.lastModifiedTimestamp, status.totalSizeBytes, status.bytesDownloaded, status.downloadPercent,
                                    status.poster, cachedIds.contains(id));
                            mainHandler.post(() -> eventForwarder.onDownloadChanged(state, null));
                        }
                    }
                }
            });
            // As in resumeDownloads, the pause calls are issued before the posted query runs.
            for (String id : mediaIdSet) {
                downloadController.pauseDownload(id);
            }
        });
    }

    /**
     * Queue a download specification to be processed in future.
     *
     * @param downloadRequest Download specification. Must contain the options received for downloading
     *                        appropriate media. See {@link OptionsRequest}.
     */
    private void startDownload(DownloadRequest downloadRequest, boolean isStreaming) {
        int[] selectedTracks = downloadRequest.downloadSelections.selectedTrackIndices;
        // A request selects one or two tracks, with at most one of type 1 (audio) and at most one
        // of type 2 (video). Example: types {2, 1} pass, while {2, 2} fails the video check. Types
        // other than 1 and 2 count toward neither limit.
        if (selectedTracks.length > 2) {
            throw new IllegalArgumentException("Two tracks are allowed at most");
        }
        if (selectedTracks.length == 0) {
            throw new IllegalArgumentException("No tracks found to download");
        }

        int videoTracksPresent = 0;
        int audioTracksPresent = 0;

        for (int trackIndex : selectedTracks) {
            // A selected index outside availableTracks throws ArrayIndexOutOfBoundsException here.
            int trackType =
                    downloadRequest.downloadSelections.downloadOptions.availableTracks[trackIndex].type;
            if (trackType == Track.TYPE_AUDIO) { // audio
                audioTracksPresent++;
            }
            if (trackType == Track.TYPE_VIDEO) { // video
                videoTracksPresent++;
            }
        }

        if (videoTracksPresent > 1) {
            throw new IllegalArgumentException("One video track is allowed at most");
        }

        if (audioTracksPresent > 1) {
            throw new IllegalArgumentException("One audio track is allowed at most");
        }


        Context context = this.context;
        RenderersFactory renderersFactory = DownloadUtil.createRenderersFactory(context);
        // The download options must be an OptionsRequest, or this cast throws ClassCastException.
        OptionsRequest opt = (OptionsRequest) downloadRequest.downloadSelections.downloadOptions;

        MediaItem.DrmConfiguration drmConfiguration = new MediaItem.DrmConfiguration.Builder
                (C.WIDEVINE_UUID)
                .setLicenseUri(opt.licenseUrl)
                .build();
        // The manifest URL is the fallback. It is replaced only when embedInfoJson parses, holds a
        // "token" string, and buildMpdUri returns a non-null uri. Any failure is reported and the
        // fallback is kept.
        Uri uri = Uri.parse(opt.manifestUrl); // default
        try {
            JSONObject embed = new JSONObject(opt.licenseJson);
            String embedInfo = embed.getString("token");
            Uri streamUri = ManifestStore.buildMpdUri(context, opt.mediaId,
                    opt.playbackInfo, embedInfo);
            if (streamUri != null) {
                uri = streamUri;
            }
        } catch (Exception e) {
            OfflineStore.getInstance(this.context).report(e,
                    null, true);
        }
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(opt.mediaId)
                .setUri(uri)
                .setDrmConfiguration(drmConfiguration).build();
        // isStreaming is true when called from enqueue and enqueueV2, and false when called from
        // saveOffline.
        downloadController.startDownload(mediaItem, renderersFactory, downloadRequest,
                isStreaming);
    }


    public void deleteDownloadData(String... mediaIds) {
        OfflineStore store = OfflineStore.getInstance(context);

        for (String mediaId : mediaIds) {
            // These are read while the stored entry still exists, because the license release at
            // the end needs them after the entry is deleted.
            byte[] drmKeySetId = null;
            String licenseUrl = null;

            try {
                String keySetString = store.getDrmKeySetId(mediaId);
                if (keySetString != null && !keySetString.isEmpty()) {
                    // A malformed Base64 value throws IllegalArgumentException, which is caught
                    // below. The key set id then stays null and no license is released.
                    drmKeySetId = Base64.decode(keySetString, Base64.DEFAULT);
                }
                licenseUrl = store.getLicenseUrl(mediaId);
            } catch (JSONException | SQLiteException | IllegalStateException | IllegalArgumentException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            Collection<Long> dlIds = new HashSet<>();
            String jsonDLIds = store.getDmsIds(mediaId);
            Logger.debug(TAG, "dlids: " + jsonDLIds);
            if (!Logger.isEmpty(jsonDLIds)) {
                try {
                    // On a parse error dlIds stays empty, so nothing is removed from the system
                    // DownloadManager.
                    dlIds = parseDmsIds(jsonDLIds);
                } catch (JSONException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
                long[] ids;
                if (dlIds.size() == 0) ids = new long[0];
                else {
                    // Unboxes the set into the long array that DownloadManager.remove takes. The
                    // order follows set iteration.
                    Object[] target = dlIds.toArray();
                    int len = target.length;
                    ids = new long[len];
                    for (int i = 0; i < len; i++) {
                        ids[i] = (Long) target[i];
                    }
                }

                if (ids.length != 0) {
                    Logger.debug(TAG, "rm " + ids.length + " from dms");
                    DownloadManager downloadManager = (DownloadManager)
                            context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // DownloadManager.remove cancels the system downloads and deletes their files
                    // for all given ids in one call.
                    downloadManager.remove(ids);
                }
            }

            // Each cleanup step has its own try, so a failure in one still lets the folder, the
            // entry and the license be handled, and the loop goes on with the next media id.
            try {
                String cachedMediaStorageFolder = store.getStorageFolder(mediaId);

                // Delete only if mediaId is contained in path.
                if (Logger.isEmpty(cachedMediaStorageFolder) == false &&
                        Logger.isEmpty(mediaId) == false &&
                        cachedMediaStorageFolder.contains(mediaId)) {
                    Logger.debug(TAG, "rm " + cachedMediaStorageFolder);
                    deleteRecursively(new File(cachedMediaStorageFolder));
                }
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            try {
                store.deleteEntry(mediaId);
                Logger.debug(TAG, "rm entry");
            } catch (SQLiteException | IllegalStateException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            // The media3 download, with its poster and captions.
            try {
                downloadController.removeDownload(mediaId);
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            // The license is released only when both a non-empty key set id and a non-empty
            // license URL were read.
            if (drmKeySetId != null && drmKeySetId.length != 0 && !Logger.isEmpty(licenseUrl)) {
                try {
                    OfflineLicenseHelper offlineLicenseHelper =
                            OfflineLicenseHelper.newWidevineInstance(licenseUrl,
                                    new DefaultHttpDataSource.Factory()
                                            .setUserAgent(TAG),
                                    new DrmSessionEventListener.EventDispatcher());
                    try {
                        // releaseLicense contacts the license server and blocks until it answers.
                        // deleteDownloadData runs on the worker thread, so this does not stall the
                        // main thread.
                        offlineLicenseHelper.releaseLicense(drmKeySetId);
                    } finally {
                        // Calling release in finally frees the helper's DRM resources even when
                        // the server request fails.
                        offlineLicenseHelper.release();
                    }
                    Logger.debug(TAG, "rm lic");
                } catch (Exception e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }


    private static final String TAG = "VdoDownloadManager";

    public final Context context;
    private final Handler workHandler;
    private final Handler mainHandler;
    private final Handler deleteHandler;
    private final CopyOnWriteArraySet<EventListener> eventListeners;
    private final DownloadTracker downloadController;
    private final UsageSyncScheduler usageLog;


    private static class EventForwarder implements DownloadTracker.TrackerListener {

        private final VdoDownloadManager manager;
        private final HashSet<String> queuedMediaIds;

        EventForwarder(VdoDownloadManager manager) {
            this.manager = manager;
            queuedMediaIds = new HashSet<>();
        }

        @Override
        public final void onDownloadRemoved(DownloadStatus state) {
            // Iterating the copy-on-write set works on a snapshot, so listeners added or removed
            // from another thread during dispatch neither throw nor affect this pass.
            for (EventListener listener : manager.eventListeners) {
                listener.onDeleted(state.mediaInfo.mediaId);
            }
            // Unmarking lets a later download of the same media id be reported through onQueued
            // again.
            queuedMediaIds.remove(state.mediaInfo.mediaId);
        }

        @Override
        public final void onDownloadChanged(DownloadStatus state, Exception finalException) {
            boolean isQueued = queuedMediaIds.contains(state.mediaInfo.mediaId);
            // An id counts as seen once it has been reported through onQueued or announced by
            // onSavedMediaIdsChanged. Seen ids get onChanged, or onCompleted when status is 5
            // (STATUS_COMPLETED). An unseen id gets onQueued once, whatever its status.
            if (isQueued) { // i.e., state exists
                for (EventListener listener : manager.eventListeners) {
                    if (state.status == STATUS_COMPLETED) {
                        listener.onCompleted(state.mediaInfo.mediaId, state);
                    } else {
                        listener.onChanged(state.mediaInfo.mediaId, state);
                    }
                }
            } else { // new download entry
                for (EventListener listener : manager.eventListeners) {
                    listener.onQueued(state.mediaInfo.mediaId, state);
                    // The id is marked only inside the listener loop. A change that arrives while
                    // no listener is registered leaves it unmarked, so the next change for it is
                    // reported as onQueued.
                    queuedMediaIds.add(state.mediaInfo.mediaId);
                }
            }
        }

        @Override
        public final void onFailed(String mediaId, DownloadStatus state) {
            for (EventListener listener : manager.eventListeners) {
                listener.onFailed(state.mediaInfo.mediaId, state);
            }
        }

        @Override
        public final void onSavedMediaIdsChanged(Set<String> newMediaIds) {
            // Ids that are already saved are marked up front, so their first later change is
            // reported as a change and not as a new queue entry.
            queuedMediaIds.addAll(newMediaIds);
        }
    }

    /**
     * A listener whose event methods are invoked for events related to offline downloads. Downloads
     * are created using {@link #saveOffline(DownloadRequest)}.
     */
    public interface EventListener {
        /**
         * Invoked when download has progressed.
         *
         * @param mediaId Media id of the downloade whose status has changed.
         * @param status  Download status object.
         */
        void onChanged(String mediaId, DownloadStatus status);

        /**
         * Invoked when download has completed.
         *
         * @param mediaId Media id of the download that has completed.
         * @param status  Download status object.
         */
        void onCompleted(String mediaId, DownloadStatus status);

        /**
         * Invoked when download has failed.
         *
         * @param mediaId Media id of the download that failed.
         * @param status  Download status object.
         */
        void onFailed(String mediaId, DownloadStatus status);

        /**
         * Invoked when a new download has been queued to be processed in future.
         *
         * @param mediaId Media id of the download queued.
         * @param status  Download status object.
         */
        void onQueued(String mediaId, DownloadStatus status);

        /**
         * Invoked when a download has been deleted.
         *
         * @param mediaId Media id of the download deleted.
         */
        void onDeleted(String mediaId);
    }

    /**
     * An object to use when making a query to get {@link DownloadStatus} objects, and is used by {@link
     * #getSavedMediaItems(Query, QueryResultListener)}.
     */
    public static final class Query {

        private String[] mediaIds;
        private int[] statuses;


        /**
         * Set mediaIds to filter by.
         *
         * @param mediaIds media ids to filter by, may be null.
         * @return The updated {@link Query} object.
         */
        public Query setFilterByMediaId(String... mediaIds) {
            if (mediaIds != null) {
                for (String id : mediaIds) {
                    // A null array is stored as is. An array with a null or empty id is rejected
                    // before anything is stored, so the earlier filter stays.
                    if (id == null || id.length() == 0) {
                        throw new IllegalArgumentException("Invalid media id");
                    }
                }
            }
            this.mediaIds = mediaIds;
            return this;
        }

        /**
         * Set statuses to filter by.
         *
         * @param statuses Statuses to filter by as defined in {@link VdoDownloadManager}.
         * @return The updated {@link Query} object.
         */
        public Query setFilterByStatus(int... statuses) {
            // Status values are stored without checking them against the STATUS constants.
            this.statuses = statuses;
            return this;
        }
    }

    /**
     * A callback interface which will be called upon getting query result.
     *
     * @see VdoDownloadManager#getSavedMediaItems(Query, QueryResultListener)
     */
    public interface QueryResultListener {
        /**
         * called upon completing the query
         *
         * @param downloadStatuses a list of {@link DownloadStatus}
         */
        void onQueryResult(@NonNull List<DownloadStatus> downloadStatuses);
    }


    /**
     * Collects system download ids from JSON shaped like
     * {"dmsIds":{"manf":n,"pos":[...],"aud":[...],"vid":[...]}}. A missing "dmsIds" object or a
     * non-numeric array element throws JSONException, while missing arrays are skipped. Example:
     * {"dmsIds":{"pos":[4,4],"vid":[7]}} gives {4, 7}, since "manf" defaults to -1 and duplicates
     * collapse.
     */
    public static HashSet<Long> parseDmsIds(String json) throws JSONException {
        HashSet<Long> ids = new HashSet<>();
        if (Logger.isEmpty(json) == false) {
            ArrayList<Long> temp = new ArrayList<>();
            JSONObject dmsJSON = new JSONObject(json).getJSONObject("dmsIds");
            // add man id
            temp.add(dmsJSON.optLong("manf", -1));
            // add pos ids
            JSONArray posJSON = dmsJSON.optJSONArray("pos");
            if (posJSON != null) {
                for (int i = 0; i < posJSON.length(); i++) {
                    temp.add(posJSON.getLong(i));
                }
            }
            // add audio ids
            JSONArray audJSON = dmsJSON.optJSONArray("aud");
            if (audJSON != null) {
                for (int i = 0; i < audJSON.length(); i++) {
                    temp.add(audJSON.getLong(i));
                }
            }
            // add video iDs
            JSONArray vidJSON = dmsJSON.optJSONArray("vid");
            if (vidJSON != null) {
                for (int i = 0; i < vidJSON.length(); i++) {
                    temp.add(vidJSON.getLong(i));
                }
            }
            // keep only valid (non-negative) ids
            for (Long l : temp) {
                // Negative ids are dropped, including the -1 default for a missing "manf".
                if (l >= 0) ids.add(l);
            }
        }


        return ids;
    }

    private static void deleteRecursively(File file) {
        // Children go first because File.delete fails on a non-empty directory. A failed delete is
        // only logged, so part of the tree can remain.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        if (file.delete() == false) Logger.debug(TAG, "File not deleted");
    }


}
