package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.annotation.MainThread;

import com.google.android.gms.internal.cast.zzdp;
import com.google.android.material.internal.ViewUtils$$ExternalSyntheticLambda0;
import com.google.zxing.client.android.InactivityTimer;
import com.squareup.picasso.Dispatcher;
import com.squareup.picasso.Utils;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.Set;

/**
 * {@link BroadcastReceiver} whose handling of broadcasts is chosen by its class id
 */

public final class ActionReceiver extends BroadcastReceiver {

    /**
     * The class id selects the branch in onReceive and fixes what type target must be. A
     * mismatched pair fails with ClassCastException.
     */
    public final int classId;
    public final Object target;

    public ActionReceiver(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    /**
     * A Dispatcher target always gets class 3.
     */
    public ActionReceiver(Dispatcher dispatcher) {
        this.classId = 3;
        this.target = dispatcher;
    }

    @Override
    @MainThread
    public void onReceive(Context context, Intent intent) {
        switch (classId) {
            case 0: {
                LoadSpecPreparer resourceLoader = (LoadSpecPreparer) target;
                // Broadcasts are ignored once the preparer is released.
                if (!resourceLoader.released) {
                    // The first retry broadcast reprocesses the cached meta, or refetches it when
                    // none is cached. Later broadcasts report the broadcast's error instead.
                    if (resourceLoader.retryCount == 0) {
                        resourceLoader.retryCount++;
                        if (resourceLoader.metaBody != null) {
                            resourceLoader.processMetaResponse(resourceLoader.metaBody, null);
                        } else {
                            resourceLoader.fetchMetaData(resourceLoader.contentKey, resourceLoader.initParams.customPlayerId);
                        }
                    } else {
                        // A broadcast without an error extra gives null, which reportError sends
                        // only to analytics.
                        PlaybackError2 error = (PlaybackError2) intent.getSerializableExtra("error");
                        resourceLoader.reportError(error);
                    }
                }
                return;
            }
            case 1: {
                String action = intent.getAction();
                if (action != null) {
                    zzdp castTarget = (zzdp) target;
                    if (action.equals("android.intent.action.SCREEN_ON")) {
                        zzdp.zze(castTarget);
                    } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                        zzdp.zzg(castTarget);
                    }
                }
                return;
            }
            case 2:
                if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                    // A missing extra gives -1, so both missing and unplugged count as on battery.
                    boolean onBattery = intent.getIntExtra("plugged", -1) <= 0;
                    ((InactivityTimer) target).handler.post(new ViewUtils$$ExternalSyntheticLambda0(4, this, onBattery));
                }
                return;
            case 3:
                if (intent != null) {
                    String action = intent.getAction();
                    Dispatcher dispatcher = (Dispatcher) target;
                    if ("android.intent.action.AIRPLANE_MODE".equals(action)) {
                        // Airplane mode is forwarded only when the state extra is present, as
                        // message 10 with arg1 set to 1 or 0.
                        if (intent.hasExtra("state")) {
                            int airplaneMode = intent.getBooleanExtra("state", false) ? 1 : 0;
                            Handler handler = dispatcher.handler;
                            handler.sendMessage(handler.obtainMessage(10, airplaneMode, 0));
                        }
                    } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                        StringBuilder builder = Utils.MAIN_THREAD_KEY_BUILDER;
                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity"))
                                .getActiveNetworkInfo();
                        Handler handler = dispatcher.handler;
                        // Message 9 carries the active network info, which may be null when no
                        // network is active.
                        handler.sendMessage(handler.obtainMessage(9, activeNetworkInfo));
                    }
                }
                return;
            case 4:
                if (intent != null && intent.getExtras() != null) {
                    AdaptiveTrackInfo trackInfo = (AdaptiveTrackInfo) target;
                    // Each field changes only when its key is present. The other field keeps its
                    // value.
                    if (intent.getExtras().containsKey("is_adaptive_playback")) {
                        trackInfo.adaptivePlayback = intent.getBooleanExtra("is_adaptive_playback", false);
                    }
                    if (intent.getExtras().containsKey("available_bitrate_set")) {
                        trackInfo.availableBitrates = (Set) intent.getSerializableExtra("available_bitrate_set");
                    }
                }
                return;
            case 5:
                if (intent != null) {
                    String action = intent.getAction();
                    BaseVdoPlayer player = (BaseVdoPlayer) target;
                    if ("action_vdo_tc_tp".equals(action)) {
                        player.totalPlayed = intent.getLongExtra("vdo_total_played", 0L);
                        player.totalCovered = intent.getLongExtra("vdo_total_covered", 0L);
                    } else if ("server_resume_setting_action".equals(action)) {
                        player.applyServerResumeSetting((ServerResumeSetting) intent.getParcelableExtra("server_resume_setting"));
                    } else if ("enf_blocked_action".equals(action)) {
                        player.enforcementBlocked = intent.getBooleanExtra("enf_blocked", false);
                    }
                }
                return;
            // Every class id not listed above lands here, so target must be a WebViewActivity.
            default:
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) target).finish();
                }
        }
    }
}
