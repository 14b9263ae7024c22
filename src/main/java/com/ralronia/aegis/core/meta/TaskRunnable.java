/*
 * Carries deferred work for many SDK components as Handler-posted jobs. These cover HTTP and
 * metadata fetches on worker threads, a cast load-error notice, analytics setup, integrity token
 * requests, removal of pending offline downloads, player fragment start and teardown notices, and
 * restoring the fullscreen or picture-in-picture layout. An instance holds only a target and a
 * selector. Everything else is read from the target when run executes, so a job sees the target's
 * state at that moment rather than when it was posted.
 */
package com.ralronia.aegis.core.meta;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.core.integrity.IntegrityHelper;
import com.ralronia.aegis.core.integrity.IntegrityHelperFailureListener;
import com.ralronia.aegis.core.integrity.IntegrityHelperSuccessListener;
import com.ralronia.aegis.core.integrity.IntegrityTokenManager;
import com.ralronia.aegis.core.integrity.LicenseConfig;
import com.ralronia.aegis.core.playback.BaseVdoPlayer;
import com.ralronia.aegis.core.playback.LoadSpecPreparer;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.manifest.SystemInfo;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerFragment;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Runnable serves many unrelated tasks. The selector passed to the constructor picks the
 * branch, and target must be of the type that branch casts to, otherwise run throws
 * ClassCastException.
 */
public final class TaskRunnable implements Runnable {
    public final int selector;
    /**
     * Typed Object because its real type depends on the selector. No check happens until run casts
     * it.
     */
    public final Object target;

    public TaskRunnable(Object target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        int selector = this.selector;
        Object target = this.target;
        switch (selector) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) target;
                // Checked exceptions are handled inside performRequest. A RuntimeException
                // escaping it is reported through onException with code -1, so the listener still
                // hears back. The loader's one request has then ended, and its worker quits.
                try {
                    // performRequest retries by calling itself on this same worker thread. The
                    // call returns only after the final success or failure callback has been
                    // posted to the caller's handler.
                    httpDataLoader.performRequest();
                    return;
                } catch (RuntimeException e) {
                    Logger.error("DF", Log.getStackTraceString(e));
                    httpDataLoader.callbackHandler.post(new FailureCallbackRunnable(httpDataLoader, -1, null, e, 0));
                    return;
                } finally {
                    // quitSafely still delivers worker messages already due and drops later ones.
                    // The callbacks are posted to callbackHandler on another looper, so quitting
                    // does not affect them.
                    httpDataLoader.workerHandler.getLooper().quitSafely();
                }
            case 18:
                CastVdoPlayer castVdoPlayer = (CastVdoPlayer) target;
                // Without a playback session there are no init params to report, so no listener
                // hears anything.
                if (castVdoPlayer.playbackSession != null) {
                    for (VdoPlayer.PlaybackEventListener listener : castVdoPlayer.playbackEventListeners) {
                        // Every registered listener gets the same error code 1220 with -1 as the
                        // third argument.
                        listener.onLoadError(castVdoPlayer.playbackSession.initParams, new ErrorDescription(1220, "no supported media delivery format available", -1));
                    }
                }
                return;
            case 19:
                MetaFetcher metaFetcher = (MetaFetcher) target;
                // Same guard as selector 0, for MetaFetcher. Its failure is routed to
                // onMetaNotReceived through selector 3 of FailureCallbackRunnable.
                try {
                    metaFetcher.fetchMeta();
                    return;
                } catch (RuntimeException e) {
                    Logger.error("MF", Log.getStackTraceString(e));
                    metaFetcher.callbackHandler.post(new FailureCallbackRunnable(metaFetcher, -1, null, e, 3));
                    return;
                }
            case 20:
                LoadSpecPreparer loadSpecPreparer = (LoadSpecPreparer) target;
                try {
                    // A preparer released between posting and running does no work.
                    if (!loadSpecPreparer.released) {
                        SystemInfo systemInfo = SystemInfo.getInstance();
                        AnalyticsSession analyticsSession = loadSpecPreparer.analytics;
                        // The device JSON is built before the null check, so it is computed even
                        // when there is no analytics session.
                        JSONObject deviceInfo = systemInfo.toJson();
                        if (analyticsSession != null) {
                            analyticsSession.setDeviceInfo(deviceInfo);
                        }
                        // The field is read again rather than reusing analyticsSession, so each
                        // setter checks it as it stands at that point.
                        AnalyticsSession analyticsSession2 = loadSpecPreparer.analytics;
                        JSONArray logEntries = Logger.getLogEntries();
                        if (analyticsSession2 != null) {
                            analyticsSession2.setLogs(logEntries);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception e2) {
                    Logger.error("LoadSpecPreparer", Log.getStackTraceString(e2));
                    return;
                }
            case 21:
                ((BaseVdoPlayer) target).stop();
                return;
            case 22:
                IntegrityHelper integrityHelper = (IntegrityHelper) target;
                LicenseConfig licenseConfig = integrityHelper.config;
                String projectNumber = licenseConfig.getCloudProjectNumber();
                Handler handler = integrityHelper.handler;
                // A token is requested only when the project number is non-null and non-empty.
                if (projectNumber != null && !licenseConfig.getCloudProjectNumber().isEmpty()) {
                    // The string must be a decimal number, for example "12345" gives 12345L. A
                    // non-numeric value throws NumberFormatException, which nothing here catches.
                    long parseLong = Long.parseLong(licenseConfig.getCloudProjectNumber());
                    // The token provider is driven on the helper's handler looper. Its result
                    // comes back through the selector-1 success or failure listener bound to this
                    // helper.
                    IntegrityTokenManager.getInstance(licenseConfig.getContext()).requestTokenProvider(handler.getLooper(), parseLong, new IntegrityHelperSuccessListener(integrityHelper, 1), new IntegrityHelperFailureListener(integrityHelper, 1));
                    return;
                }
                // With no project number, message 5 goes to the helper's handler instead of a
                // token request.
                handler.obtainMessage(5).sendToTarget();
                return;
            case 23:
                VdoDownloadManager vdoDownloadManager = (VdoDownloadManager) target;
                // getInstance runs outside the try, so failures while obtaining the store are not
                // caught by it.
                OfflineStore errorReporter = OfflineStore.getInstance(vdoDownloadManager.context);
                try {
                    HashSet pendingRemovals = errorReporter.getPendingRemovals();
                    Logger.debug("VdoDownloadManager", "rem " + pendingRemovals.size());
                    // An SQLiteException or IllegalStateException from any deletion ends the loop,
                    // leaving later ids unprocessed in this run.
                    for (String id : (HashSet<String>) pendingRemovals) {
                        vdoDownloadManager.deleteDownloadData(id);
                    }
                    Logger.debug("VdoDownloadManager", "rem end");
                    return;
                } catch (SQLiteException | IllegalStateException e3) {
                    Logger.error("VdoDownloadManager", Log.getStackTraceString(e3));
                    return;
                }
            case 24:
                VdoPlayerFragment vdoPlayerFragment = (VdoPlayerFragment) target;
                // The released flag skips initialization for a fragment torn down before this job
                // ran.
                if (!vdoPlayerFragment.released) {
                    vdoPlayerFragment.initializePlayer();
                    return;
                }
                return;
            case 25:
                // The target here is the fragment's PlayerCallback, and the fragment is reached
                // through it.
                VdoPlayerFragment playerFragment = ((VdoPlayerFragment.PlayerCallback) target).fragment;
                // Iteration works on a snapshot of the set, so a listener may unregister inside
                // its callback. The clear below also removes any listener added during the loop,
                // and that listener is never notified.
                for (PlayerHost.InitializationListener listener : (CopyOnWriteArraySet<PlayerHost.InitializationListener>) playerFragment.initializationListeners) {
                    listener.onDeInitializationSuccess();
                }
                playerFragment.initializationListeners.clear();
                return;
            case 26:
                VdoPlayerSupportFragment vdoPlayerSupportFragment = (VdoPlayerSupportFragment) target;
                // Same released guard as selector 24, for the support fragment.
                if (!vdoPlayerSupportFragment.released) {
                    vdoPlayerSupportFragment.initializePlayer();
                    return;
                }
                return;
            case 27:
                VdoPlayerSupportFragment supportFragment = ((VdoPlayerSupportFragment.PlayerCallback) target).fragment;
                // Same snapshot-then-clear behaviour as selector 25.
                for (PlayerHost.InitializationListener listener : (CopyOnWriteArraySet<PlayerHost.InitializationListener>) supportFragment.initializationListeners) {
                    listener.onDeInitializationSuccess();
                }
                supportFragment.initializationListeners.clear();
                return;
            case 28:
                ((VdoPlayerView) target).notifyInitialized(false);
                return;
            default:
                VdoPlayerUIFragment vdoPlayerUIFragment = (VdoPlayerUIFragment) target;
                // A null activity means the fragment is detached, so no view is touched.
                // Landscape always shows the fullscreen state. Otherwise,
                // leaving picture-in-picture restores the layout that matches the fullscreen flag.
                if (vdoPlayerUIFragment.getActivity() != null) {
                    // The landscape check comes first. In landscape, pipActive is left unchanged
                    // even if it was true.
                    if (vdoPlayerUIFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        vdoPlayerUIFragment.controlView.setFullscreenState(true);
                        return;
                    }
                    // In portrait with picture-in-picture not active, nothing changes.
                    if (vdoPlayerUIFragment.pipActive) {
                        vdoPlayerUIFragment.pipActive = false;
                        // The fullscreen flag picks the layout. True moves the player to the
                        // fullscreen container, and false restores the normal player layout.
                        if (vdoPlayerUIFragment.fullscreen) {
                            vdoPlayerUIFragment.controlView.setFullscreenState(true);
                            vdoPlayerUIFragment.moveToFullScreenContainer();
                            return;
                        }
                        vdoPlayerUIFragment.controlView.setFullscreenState(false);
                        vdoPlayerUIFragment.restorePlayerLayout();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
