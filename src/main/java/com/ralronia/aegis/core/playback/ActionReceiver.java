/*
 * Routes a broadcast to one of three kinds of target object, chosen by the int passed at
 * construction. Id 0 drives a retry on a LoadSpecPreparer, id 4 copies playback extras onto a
 * PlaybackMonitor, and id 5 copies playback totals, a resume setting or a blocked flag onto a
 * BaseVdoPlayer. The target is cast on every broadcast, so it must match the id or a
 * ClassCastException follows. Any other id ignores the broadcast.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.MainThread;

import java.util.Set;

/**
 * {@link BroadcastReceiver} whose handling of broadcasts is chosen by its class id
 */

public final class ActionReceiver extends BroadcastReceiver {

    public final int classId;
    public final Object target;

    public ActionReceiver(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    @MainThread
    public void onReceive(Context context, Intent intent) {
        switch (classId) {
            case 0: {
                LoadSpecPreparer resourceLoader = (LoadSpecPreparer) target;
                if (!resourceLoader.released) {
                    // Only the first retry broadcast reloads: retryCount goes from 0 to 1 here and
                    // is never reset in this class. Every later broadcast falls to the else branch
                    // and reports the error carried in the intent.
                    if (resourceLoader.retryCount == 0) {
                        resourceLoader.retryCount++;
                        // Meta cached from an earlier fetch is reprocessed directly; without it
                        // the meta is fetched again for the stored content key.
                        if (resourceLoader.metaBody != null) {
                            resourceLoader.processMetaResponse(resourceLoader.metaBody, null);
                        } else {
                            resourceLoader.fetchMetaData(resourceLoader.contentKey, resourceLoader.initParams.customPlayerId);
                        }
                    } else {
                        CodedPlaybackError error = (CodedPlaybackError) intent.getSerializableExtra("error");
                        resourceLoader.reportError(error);
                    }
                }
                return;
            }
            case 4:
                if (intent != null && intent.getExtras() != null) {
                    PlaybackMonitor trackInfo = (PlaybackMonitor) target;
                    // Each field changes only when its key is present, so a broadcast carrying one
                    // extra leaves the other field as it was.
                    if (intent.getExtras().containsKey("is_adaptive_playback")) {
                        trackInfo.clippingEnabled = intent.getBooleanExtra("is_adaptive_playback", false);
                    }
                    if (intent.getExtras().containsKey("available_bitrate_set")) {
                        trackInfo.allowedTracks = (Set) intent.getSerializableExtra("available_bitrate_set");
                    }
                }
                return;
            case 5:
                if (intent != null) {
                    String action = intent.getAction();
                    BaseVdoPlayer player = (BaseVdoPlayer) target;
                    if ("action_vdo_tc_tp".equals(action)) {
                        player.totalPlayedMs = intent.getLongExtra("vdo_total_played", 0L);
                        player.totalCoveredMs = intent.getLongExtra("vdo_total_covered", 0L);
                    } else if ("server_resume_setting_action".equals(action)) {
                        player.applyServerResumeSetting((ServerResumeSetting) intent.getParcelableExtra("server_resume_setting"));
                    } else if ("enf_blocked_action".equals(action)) {
                        player.enforcementBlocked = intent.getBooleanExtra("enf_blocked", false);
                    }
                }
                return;
        }
    }
}
