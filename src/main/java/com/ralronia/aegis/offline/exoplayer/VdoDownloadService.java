/*
 * Runs downloads as a media3 foreground service. The base class calls getDownloadManager for the
 * shared manager and shows getForegroundNotification's notification while downloads run. That
 * notification uses a fixed id, on a channel named by a string resource.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadUtil;

import java.util.List;

/**
 * The media3 download service that runs the shared DownloadManager of {@link DownloadUtil}.
 * Every add, remove, pause and resume reaches the manager through this service.
 */
@UnstableApi
public class VdoDownloadService extends DownloadService {

    /**
     * Must be nonzero, because media3 treats id 0 as running without a foreground notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    public VdoDownloadService() {
        // The final 0 is the channel description resource id, meaning the channel gets no
        // description.
        super(FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "download_channel",
                R.string.vdo_download_channel_name,
                0);
    }

    @NonNull
    @Override
    protected DownloadManager getDownloadManager() {
        return DownloadUtil.getDownloadManager(this);
    }

    @Nullable
    @Override
    protected Scheduler getScheduler() {
        // With no Scheduler, nothing restarts this service when download requirements such as
        // network become met while it is not running.
        return null;
    }

    @NonNull
    @Override
    protected Notification getForegroundNotification(@NonNull List<Download> downloads,
                                                     int notMetRequirements) {
        // notMetRequirements is passed through so the progress notification can show why downloads
        // are waiting.
        return DownloadUtil.getNotificationHelper(this)
                .buildProgressNotification(this, downloads, notMetRequirements);
    }
}
