package com.ralronia.aegis.core.meta;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.cast.zzcw;
import com.google.android.play.core.integrity.w;
import com.google.firebase.firestore.util.AsyncQueue;
import com.google.firebase.firestore.util.Util;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.WithinAppServiceConnection$BindRequest;
import com.google.firebase.storage.StorageTask;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.AutoFocusManager;
import com.journeyapps.barcodescanner.camera.AutoFocusManager$2;
import com.mr.flutter.plugin.filepicker.MethodResultWrapper;
import com.onesignal.common.threading.Waiter;
import com.onesignal.core.internal.application.impl.ApplicationService;
import com.onesignal.core.internal.purchases.impl.TrackGooglePurchase;
import com.onesignal.core.internal.startup.StartupService;
import com.pusher.client.channel.impl.BaseChannel;
import com.pusher.client.util.Factory;
import com.ryanheise.just_audio.AudioPlayer;
import com.tekartik.sqflite.Database;
import com.tekartik.sqflite.operation.QueuedOperation;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.core.integrity.IntegrityHelper;
import com.ralronia.aegis.core.integrity.IntegrityHelper$$ExternalSyntheticLambda1;
import com.ralronia.aegis.core.integrity.IntegrityHelper$$ExternalSyntheticLambda2;
import com.ralronia.aegis.core.integrity.IntegrityTokenManager;
import com.ralronia.aegis.core.integrity.LicenseConfig;
import com.ralronia.aegis.core.playback.BaseVdoPlayer;
import com.ralronia.aegis.core.playback.LoadSpecPreparer;
import com.ralronia.aegis.core.offline.ErrorReporter;
import com.ralronia.aegis.core.manifest.Logger2;
import com.ralronia.aegis.core.manifest.SystemInfo;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerFragment;
import com.ralronia.aegis.player.VdoPlayerFragment$PlayerCallback;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.player.VdoPlayerSupportFragment$PlayerCallback;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Runnable serves many unrelated tasks. The selector passed to the constructor picks the
 * branch, and f$0 must be of the type that branch casts to, otherwise run throws
 * ClassCastException.
 */
public final class TaskRunnable0 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;

    public TaskRunnable0(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        Object obj = this.f$0;
        switch (i) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) obj;
                // Checked exceptions are handled inside performRequest. A RuntimeException
                // escaping it is reported through onException with code -1, so the listener still
                // hears back.
                try {
                    httpDataLoader.performRequest();
                    return;
                } catch (RuntimeException e) {
                    Logger2.error("DF", Log.getStackTraceString(e));
                    httpDataLoader.callbackHandler.post(new TaskRunnable2(httpDataLoader, -1, null, e, 0));
                    return;
                }
            case 1:
                Throwable th = (Throwable) obj;
                // Deliberately rethrows on the thread this runs on. An OutOfMemoryError stays an
                // OutOfMemoryError with the original as its cause; anything else is wrapped in a
                // RuntimeException.
                if (th instanceof OutOfMemoryError) {
                    OutOfMemoryError outOfMemoryError = new OutOfMemoryError("Firestore (25.1.3) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.");
                    outOfMemoryError.initCause(th);
                    throw outOfMemoryError;
                }
                throw new RuntimeException("Internal error in Cloud Firestore (25.1.3).", th);
            case 2:
                AsyncQueue.DelayedTask delayedTask = (AsyncQueue.DelayedTask) obj;
                // Must run on the queue's own thread. The task runs only while a scheduled future
                // is still set, and markDone happens before the task, so it has already happened
                // even if the task throws.
                delayedTask.this$0.verifyIsCurrentThread();
                if (delayedTask.scheduledFuture != null) {
                    delayedTask.markDone();
                    delayedTask.task.run();
                }
                return;
            case 3:
                SecureRandom random = Util.rand;
                throw (RuntimeException) obj;
            case 4:
                Object lockGenerateFid = FirebaseInstallations.lockGenerateFid;
                ((FirebaseInstallations) obj).doRegistrationOrRefresh(false);
                return;
            case 5:
                w store = (w) obj;
                // Writes under the deque's lock so the saved string matches one consistent
                // snapshot. Each entry is followed by the separator, trailing one included:
                // "a","b" with "," gives "a,b,". commit writes synchronously.
                synchronized ((ArrayDeque) store.e) {
                    SharedPreferences.Editor editor = ((SharedPreferences) store.a).edit();
                    String key = (String) store.b;
                    StringBuilder builder = new StringBuilder();
                    for (String entry : (ArrayDeque<String>) store.e) {
                        builder.append(entry);
                        builder.append((String) store.d);
                    }
                    editor.putString(key, builder.toString()).commit();
                    return;
                }
            case 6:
                WithinAppServiceConnection$BindRequest withinAppServiceConnection$BindRequest = (WithinAppServiceConnection$BindRequest) obj;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + withinAppServiceConnection$BindRequest.intent.getAction() + " finishing.");
                // trySetResult does not throw if the task was already completed by the service
                // finishing in time.
                withinAppServiceConnection$BindRequest.taskCompletionSource.trySetResult(null);
                return;
            case 7:
                HashMap stateChanges = StorageTask.ValidUserInitiatedStateChanges;
                StorageTask storageTask = (StorageTask) obj;
                // ensureFinalState runs even if run throws.
                try {
                    storageTask.run();
                } finally {
                    storageTask.ensureFinalState();
                }
                return;
            case 8:
                CameraPreview._access$600((CameraPreview) ((zzcw) obj).zza);
                return;
            case 9:
                AutoFocusManager autoFocusManager = ((AutoFocusManager$2) obj).this$0;
                // The flag is cleared before the next focus attempt is scheduled.
                autoFocusManager.focusing = false;
                autoFocusManager.autoFocusAgainLater();
                return;
            case 10:
                ((MethodResultWrapper) obj).methodResult.notImplemented();
                return;
            case 11:
                ApplicationService.$r8$lambda$zz3wu10c7XD5FKenP3F8CUx5JVw((Waiter) obj);
                return;
            case 12:
                TrackGooglePurchase.$r8$lambda$Gr2799WVtil45IrAdoWRwUAaZlo((TrackGooglePurchase) obj);
                return;
            case 13:
                StartupService.$r8$lambda$SnrOWUIlt2PGbsxvyzQiSPE4Bfs((StartupService) obj);
                return;
            case 14:
                BaseChannel baseChannel = (BaseChannel) obj;
                baseChannel.eventListener.onSubscriptionSucceeded(baseChannel.getName());
                return;
            case 15:
                Runnable runnable = (Runnable) obj;
                // Holding the shared event lock serializes this runnable with other event
                // handling.
                synchronized (Factory.eventLock) {
                    runnable.run();
                }
                return;
            case 16:
                AudioPlayer.ObserverRenderer observerRenderer = (AudioPlayer.ObserverRenderer) obj;
                int i2 = AudioPlayer.ERROR_ABORT;
                AudioPlayer audioPlayer = observerRenderer.this$0;
                // A playback event is broadcast only when the position actually changed.
                if (audioPlayer.updatePositionIfChanged()) {
                    audioPlayer.broadcastImmediatePlaybackEvent();
                    return;
                }
                return;
            case 17:
                while (true) {
                    Database database = (Database) obj;
                    ArrayList queue = database.noTransactionOperationQueue;
                    // Drains queued operations in order, but only while no transaction is active.
                    // It stops as soon as one starts. An operation is removed only after it runs,
                    // so if it throws it stays at the head.
                    if (queue.isEmpty() || database.currentTransactionId != null) {
                        return;
                    }
                    ((QueuedOperation) queue.get(0)).run();
                    queue.remove(0);
                }
            case 18:
                CastVdoPlayer castVdoPlayer = (CastVdoPlayer) obj;
                // Without a playback session there are no load params to report, so nothing is
                // sent.
                if (castVdoPlayer.playbackSession != null) {
                    for (VdoPlayer.PlaybackEventListener listener : (CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener>) castVdoPlayer.playbackEventListeners) {
                        listener.onLoadError(castVdoPlayer.playbackSession.loadParams, new ErrorDescription(1220, "no supported media delivery format available", -1));
                    }
                }
                return;
            case 19:
                MetaFetcher metaFetcher = (MetaFetcher) obj;
                // Same guard as selector 0, for MetaFetcher. Its failure is routed to
                // onMetaNotReceived through selector 3 of TaskRunnable2.
                try {
                    metaFetcher.performRequest();
                    return;
                } catch (RuntimeException e) {
                    Logger2.error("MF", Log.getStackTraceString(e));
                    metaFetcher.callbackHandler.post(new TaskRunnable2(metaFetcher, -1, null, e, 3));
                    return;
                }
            case 20:
                LoadSpecPreparer loadSpecPreparer = (LoadSpecPreparer) obj;
                try {
                    // Does nothing after release. Device info and logs are attached only when an
                    // analytics session exists, and any exception is logged rather than
                    // propagated.
                    if (!loadSpecPreparer.released) {
                        SystemInfo systemInfo = SystemInfo.getInstance();
                        AnalyticsSession analyticsSession = loadSpecPreparer.analyticsSession;
                        JSONObject deviceInfo = systemInfo.toJson();
                        if (analyticsSession != null) {
                            analyticsSession.setDeviceInfo(deviceInfo);
                        }
                        AnalyticsSession analyticsSession2 = loadSpecPreparer.analyticsSession;
                        JSONArray logEntries = Logger2.getLogEntries();
                        if (analyticsSession2 != null) {
                            analyticsSession2.setLogs(logEntries);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception e2) {
                    Logger2.error("LoadSpecPreparer", Log.getStackTraceString(e2));
                    return;
                }
            case 21:
                ((BaseVdoPlayer) obj).stop();
                return;
            case 22:
                IntegrityHelper integrityHelper = (IntegrityHelper) obj;
                LicenseConfig licenseConfig = integrityHelper.config;
                String projectNumber = licenseConfig.getCloudProjectNumber();
                Handler handler = integrityHelper.handler;
                // A null or empty project number sends message 5 to the handler instead of
                // requesting a token. A non-numeric value makes parseLong throw out of run.
                if (projectNumber != null && !licenseConfig.getCloudProjectNumber().isEmpty()) {
                    long parseLong = Long.parseLong(licenseConfig.getCloudProjectNumber());
                    IntegrityTokenManager.getInstance(licenseConfig.getContext()).requestTokenProvider(handler.getLooper(), parseLong, new IntegrityHelper$$ExternalSyntheticLambda1(integrityHelper, 1), new IntegrityHelper$$ExternalSyntheticLambda2(integrityHelper, 1));
                    return;
                }
                handler.obtainMessage(5).sendToTarget();
                return;
            case 23:
                VdoDownloadManager vdoDownloadManager = (VdoDownloadManager) obj;
                ErrorReporter errorReporter = ErrorReporter.getInstance(vdoDownloadManager.context);
                try {
                    HashSet pendingRemovals = errorReporter.getPendingRemovals();
                    Logger2.debug("VdoDownloadManager", "rem " + pendingRemovals.size());
                    // A database or state error stops the loop. Removals not yet processed are
                    // left for a later run.
                    for (String id : (HashSet<String>) pendingRemovals) {
                        vdoDownloadManager.deleteDownloadData(errorReporter, id);
                    }
                    Logger2.debug("VdoDownloadManager", "rem end");
                    return;
                } catch (SQLiteException | IllegalStateException e3) {
                    Logger2.error("VdoDownloadManager", Log.getStackTraceString(e3));
                    return;
                }
            case 24:
                VdoPlayerFragment vdoPlayerFragment = (VdoPlayerFragment) obj;
                // Skipped once the fragment is released, so a late post does not recreate the
                // player.
                if (!vdoPlayerFragment.released) {
                    vdoPlayerFragment.initializePlayer();
                    return;
                }
                return;
            case 25:
                VdoPlayerFragment playerFragment = ((VdoPlayerFragment$PlayerCallback) obj).fragment;
                // Iteration sees a snapshot of the set. clear then drops every listener, including
                // any added during notification, so each listener hears de-initialization at most
                // once per registration.
                for (PlayerHost.InitializationListener listener : (CopyOnWriteArraySet<PlayerHost.InitializationListener>) playerFragment.initializationListeners) {
                    listener.onDeInitializationSuccess();
                }
                playerFragment.initializationListeners.clear();
                return;
            case 26:
                VdoPlayerSupportFragment vdoPlayerSupportFragment = (VdoPlayerSupportFragment) obj;
                if (!vdoPlayerSupportFragment.released) {
                    vdoPlayerSupportFragment.initializePlayer();
                    return;
                }
                return;
            case 27:
                VdoPlayerSupportFragment supportFragment = ((VdoPlayerSupportFragment$PlayerCallback) obj).fragment;
                for (PlayerHost.InitializationListener listener : (CopyOnWriteArraySet<PlayerHost.InitializationListener>) supportFragment.initializationListeners) {
                    listener.onDeInitializationSuccess();
                }
                supportFragment.initializationListeners.clear();
                return;
            case 28:
                String viewId = VdoPlayerView.VDO_PLAYER_VIEW_ID;
                ((VdoPlayerView) obj).notifyInitialized(false);
                return;
            default:
                VdoPlayerUIFragment vdoPlayerUIFragment = (VdoPlayerUIFragment) obj;
                // A null activity means the fragment is detached, so no view is touched.
                // Orientation 2 is landscape, which always shows the fullscreen state. Otherwise,
                // leaving picture-in-picture restores the layout that matches the fullscreen flag.
                if (vdoPlayerUIFragment.getActivity() != null) {
                    if (vdoPlayerUIFragment.getResources().getConfiguration().orientation == 2) {
                        vdoPlayerUIFragment.controlView.setFullscreenState(true);
                        return;
                    }
                    if (vdoPlayerUIFragment.pipActive) {
                        vdoPlayerUIFragment.pipActive = false;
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
