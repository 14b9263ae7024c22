/*
 * One Runnable class serves four PlaybackMonitor jobs chosen by taskId: 0 adds a report beat, 1
 * saves the resume position, 2 samples playback coverage, and any other id (3 is used) reports
 * playback stats. Each branch reposts the monitor's own task field on monitor.handler with its
 * interval, so the tasks loop until removed. They run on the main looper and read and write the
 * monitor's public fields directly.
 */
package com.ralronia.aegis.core.playback;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;

import com.ralronia.aegis.core.config.PlaybackConfig;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.request.AnalyticsSession;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class PlaybackTask implements Runnable {
    private final PlaybackMonitor monitor;

    public PlaybackTask(PlaybackMonitor monitor, int taskId) {
        this.taskId = taskId;
        this.monitor = monitor;
    }

    private final int taskId;
    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                final Handler handler = monitor.handler;
                try {
                    AnalyticsSession session = monitor.session;
                    if (session != null) {
                        session.addBeat(monitor.buildReportJson());
                    }
                } catch (Exception e) {
                    Logger.logError(monitor.TAG, Log.getStackTraceString(e));
                } finally {
                    // Reposting in finally keeps the beat loop going even when building or adding
                    // a beat fails.
                    handler.postDelayed(monitor.reportTask, monitor.REPORT_POS_INTERVAL);
                }
                return;
            case 1:
                // logging position
                Player player = monitor.player;
                // The repost sits inside these checks, so a missing player, media item or config
                // stops the position loop until the next setup posts it again.
                if (player != null && monitor.mediaItem != null) {
                    PlaybackConfig params = Logger.getPlaybackConfig(monitor.mediaItem);
                    if (params != null) {
                        // log the position
                        long position = player.getCurrentPosition();
                        // With clipping, the stored position is offset by the clip start:
                        // startTimeMs 60,000 plus a player position of 12,000 stores "72000".
                        if (params.getInitParams().showClipping) {
                            position = params.getInitParams().startTimeMs + player.getCurrentPosition();
                        }
                        if (Logger.isValidPosition(position, player.getDuration())) {
                            String progress = "" + position;
                            monitor.progressTracker.storeResume(monitor.mediaItem.mediaId, progress);
                        }

                        if (params.isSecure()) {
                            monitor.progressTracker.updateEntry(params.getUrl(), false);
                        }

                        monitor.handler.postDelayed(monitor.positionTask, monitor.REPORT_POS_INTERVAL_SHORT);
                    }
                }
                return;
            case 2:
                // coverage
                long pos = monitor.player.getCurrentPosition();
                int second = (int) TimeUnit.MILLISECONDS.toSeconds(pos);
                long currSecond = second;
                try {
                    if (currSecond == monitor.lastSecond + 1L) {
                        monitor.totalPlayed += 1;
                        // Seconds beyond the array still add to totalPlayed but not to
                        // totalCovered; second 0 is counted in the array but never sent to the
                        // session.
                        if (second < monitor.secondCounts.length) {
                            int count = monitor.secondCounts[second];
                            if (count == 0) {
                                monitor.secondCounts[second] = 1;
                                monitor.totalCovered += 1;
                            } else {
                                monitor.secondCounts[second] = count + 1;
                            }

                            if (second > 0) {
                                AnalyticsSession sess = monitor.session;
                                if (sess != null) {
                                    sess.addCoverage(second);
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.logError(monitor.TAG, Log.getStackTraceString(e));
                } finally {
                    // Updating lastSecond in finally keeps the next comparison correct even after
                    // an error.
                    monitor.lastSecond = currSecond;
                }
                // Both totals are broadcast on every sample, whether or not they changed.
                Intent intent = new Intent("action_vdo_tc_tp");
                intent.putExtra("vdo_total_played", monitor.totalPlayed);
                intent.putExtra("vdo_total_covered", monitor.totalCovered);
                LocalBroadcastManager.getInstance(monitor.context).sendBroadcast(intent);

                // set next report
                monitor.handler.postDelayed(monitor.coverageTask, monitor.COVERAGE_INTERVAL);
                return;
            case 3:
            // Any id other than 0, 1 and 2 falls here; a JSONException is logged, and the loop
            // reposts after STATS_INTERVAL either way.
            default:
                try {
                    AnalyticsSession session = monitor.session;
                    if (session != null && monitor.statsListener != null) {
                        PlaybackAnalytics.reportStats(session, monitor.statsListener.getPlaybackStats());
                    }
                } catch (JSONException e) {
                    Logger.logError(monitor.TAG, e.getMessage());
                }
                monitor.handler.postDelayed(monitor.statsTask, monitor.STATS_INTERVAL);
                return;
        }
    }
}
