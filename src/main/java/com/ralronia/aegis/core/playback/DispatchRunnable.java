/*
 * Carries a target object, a data object and an int id; run() casts both to the types that id
 * expects and performs one delivery. The deliveries are: turning a meta-load exception into a
 * coded error, storing caption language or playback speed with change analytics, adding a waiting
 * text view, fanning load errors or loading events out to player listeners, passing watermarks or
 * subtitle results and errors to their listeners, deleting a stored manifest, or fetching HLS
 * meta. LoadSpecPreparer posts id 0 to its main-thread handler and calls run() directly for ids 1,
 * 2 and 6. A target or data of the wrong type fails with ClassCastException when run.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.PlaybackParameters;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.watermark.WatermarkAnnotation;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.manifest.ManifestStore;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.settings.BitrateStore;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * Runnables which dispatch results, errors and events,
 * selected by their class id
 */

public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final Object data;
    public final int classId;

    /**
     * Shortcut for id 7: the exception is later reported to the subtitle listener as one of three
     * error kinds.
     */
    public DispatchRunnable(Exception exception, SubtitleSearchListener listener) {
        this.classId = 7;
        this.data = exception;
        this.target = listener;
    }

    public DispatchRunnable(Object target, Object data, int classId) {
        this.classId = classId;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (classId) {
            case 0:
            {
                LoadSpecPreparer loadSpecPreparer = (LoadSpecPreparer) target;
                if (loadSpecPreparer.released) return;
                Exception e = (Exception) data;
                int errorCode;
                // Maps the cause to a code. A null exception, as when the offline meta lookup
                // returns nothing without throwing, gives 4102 with the name NoOfflineMeta. A
                // JSONException gives 3101, and anything else gives 5125 with the exception's
                // simple class name.
                if (e == null) {
                    errorCode = 4102;
                } else if (e instanceof JSONException) {
                    errorCode = 3101;
                } else {
                    errorCode = 5125;
                }
                PlaybackError details = new PlaybackError(
                        e == null ? "NoOfflineMeta" : e.getClass().getSimpleName(),
                        -1, null, e == null ? null : e.getMessage());
                String msg = ErrorMessages.getErrorMessage(errorCode);
                loadSpecPreparer.reportError(new CodedPlaybackError(errorCode, msg, details));
                return;
            }
            case 1:
                PlayerEventListener playerEventListener = (PlayerEventListener) target;
                for (Track track : ((Track[])data)) {
                    // Only tracks whose type is 3 touch the stored caption language; with several
                    // such tracks, the last one's language ends up stored.
                    if (track.type == 3) {
                        BitrateStore bitrateStore = BitrateStore.getInstance();
                        String langCode = bitrateStore.getCaptionLanguage(playerEventListener.owner.context);
                        // No event is sent when no language was stored yet. The new language is
                        // stored either way, so the next differing track is compared against it.
                        if (langCode != null && !langCode.equals(track.language)) {
                            if (playerEventListener.owner.analytics != null) {
                                playerEventListener.owner.analytics.addEvent("captionLanguageChange", "");
                            }
                        }
                        BitrateStore.getInstance().setCaptionLanguage(playerEventListener.owner.context, track.language);
                    }
                }
                return;
            case 2:
                PlayerEventListener playerEventListener1 = (PlayerEventListener) target;
                float rate = ((PlaybackParameters) data).speed;
                // send "rateChange" analytics only if the rate param changed
                if (rate != BitrateStore.getInstance().getPlaybackSpeed(playerEventListener1.owner.context)) {
                    if (playerEventListener1.owner.analytics != null) {
                        playerEventListener1.owner.analytics.addEvent("rateChange", "");
                    }
                }
                // Stored after the comparison so the check above sees the previous speed; storing
                // first would suppress every rateChange event.
                BitrateStore.getInstance().setPlaybackSpeed(playerEventListener1.owner.context, rate);
                return;
            case 3:
            {
                LocalVdoPlayer vdoPlayer = (LocalVdoPlayer) target;
                SecureSurfaceLayout secureSurfaceLayout = (SecureSurfaceLayout) data;
                // The view is kept on the player and centered in the layout at its natural size.
                // Its text is looked up through FeatureFlags with key VDO_WAITING_FOR_VIDEO and
                // the bundled string resource id.
                vdoPlayer.waitingView = new TextView(secureSurfaceLayout.getContext());
                String waitingMsg = FeatureFlags.INSTANCE.getString(secureSurfaceLayout.getContext(), "VDO_WAITING_FOR_VIDEO", R.string.vdo_waiting_for_video);
                vdoPlayer.waitingView.setText(waitingMsg);
                vdoPlayer.waitingView.setTextColor(Color.WHITE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                secureSurfaceLayout.addView(vdoPlayer.waitingView, params);
                return;
            }
            case 4:
                LocalVdoPlayer vdoPlayer = (LocalVdoPlayer) target;
                CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> eventListeners = vdoPlayer.eventListeners;
                VdoPlayer.PlaybackEventListener eventListener;
                // Listeners are notified only when both the listener set and the load arguments
                // exist. Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or
                // removed during a callback do not disturb this loop.
                if (eventListeners != null && vdoPlayer.loadArgs != null) {
                    Iterator<VdoPlayer.PlaybackEventListener> iterator = eventListeners.iterator();
                    while (iterator.hasNext()) {
                        eventListener = iterator.next();
                        eventListener.onLoadError(vdoPlayer.loadArgs.initParams, (ErrorDescription) data);
                    }
                }
                return;
            case 5:
                // target: LocalVdoPlayer; data: LoadingEvent
                CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners = ((LocalVdoPlayer) target).eventListeners;
                // A playback state with suppressLoading set silences the loading callback for
                // every listener.
                if (listeners != null && !((LoadingEvent) data).playbackState.suppressLoading) {
                    for (VdoPlayer.PlaybackEventListener listener : listeners) {
                        listener.onLoading(((LoadingEvent)data).initParams);
                    }
                }
                return;
            case 6:
                // target: BaseVdoPlayer; data: WatermarkAnnotation[]
                LoadRequest.WatermarksListener loadCallback = (LoadRequest.WatermarksListener) ((BaseVdoPlayer) target).eventListenerRef.get();
                // eventListenerRef.get() can return null; the watermarks are then dropped.
                if (loadCallback != null) {
                    loadCallback.onWatermarksChanged((WatermarkAnnotation[]) data);
                }
                return;
            case 7:
                Exception exception = (Exception) data;
                // An unknown host is reported as a network error and a malformed URL as an invalid
                // file URL. Every other exception, including a null one, is reported as a caption
                // parse failure.
                if (exception instanceof UnknownHostException) {
                    ((SubtitleSearchListener) target).onError(SubtitleSearchListener.Error.NETWORK_ERROR);
                } else if (exception instanceof MalformedURLException) {
                    ((SubtitleSearchListener) target).onError(SubtitleSearchListener.Error.INVALID_FILE_URL);
                } else {
                    ((SubtitleSearchListener) target).onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE);
                }
                return;
            case 8:
                ((SubtitleSearchListener) target).onResult((ArrayList) data);
                return;
            case 9:
                ManifestCleaner manifestCleaner = (ManifestCleaner) target;
                // The stored manifest is deleted before the reporter is closed. Clearing the field
                // makes a second run skip the close.
                ManifestStore.deleteMpd((Context) data);
                if (manifestCleaner.reporter != null) {
                    manifestCleaner.reporter.close();
                    manifestCleaner.reporter = null;
                }
                return;
            case 10:
            {
                // target: VdoHlsSource, data: LoadArgs
                LoadRequest.LoadArgs loadArgs = (LoadRequest.LoadArgs) data;
                // Failures go to the source's handler as MSG_ERROR. IOException gives 5124 and
                // JSONException 3100. Other exceptions propagate.
                try {
                    ((VdoHlsSource) target).fetchMeta(loadArgs.initParams.token);
                } catch (IOException e) {
                    // The error travels as a message on the source's mainHandler, so it is handled
                    // on that handler's thread rather than the one running this runnable.
                    Logger.logError("VdoHls", "meta data error: " + Log.getStackTraceString(e));
                    String msgStr = ErrorMessages.getErrorMessage(5124);
                    PlaybackError details = new PlaybackError("IOException", -1, null, e.getMessage());
                    ((VdoHlsSource) target).mainHandler.obtainMessage(BaseVdoPlayer.MSG_ERROR,
                            new CodedPlaybackError(5124, msgStr, details)).sendToTarget();
                } catch (JSONException e) {
                    Logger.logError("VdoHls", "meta data error: " + Log.getStackTraceString(e));
                    String msgStr = ErrorMessages.getErrorMessage(3100);
                    PlaybackError details = new PlaybackError("JSONException", -1, null, e.getMessage());
                    ((VdoHlsSource) target).mainHandler.obtainMessage(BaseVdoPlayer.MSG_ERROR,
                            new CodedPlaybackError(3100, msgStr, details)).sendToTarget();
                }
                return;
            }
            default:
            {
                // Any id other than 0 to 10 lands here. It expects a VdoHlsSource target and hands
                // the watermarks to its listener, as id 6 does for a BaseVdoPlayer.
                LoadRequest.WatermarksListener loadCallback0 = (LoadRequest.WatermarksListener) ((VdoHlsSource) target).eventListenerRef.get();
                if (loadCallback0 != null) {
                    loadCallback0.onWatermarksChanged((WatermarkAnnotation[]) data);
                }
            }
        }
    }

}
