package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import java.util.List;

/**
 * Builds the notifications of {@link VdoDownloadService}. Apps may subclass it and register the
 * subclass with VdoDownloadManager.setDownloadNotificationHelper; a subclass needs a public
 * (Context, String) constructor.
 */
@UnstableApi
public class VdoDownloadNotificationHelper {

    public final Context context;
    public final String channelId;
    public final DownloadNotificationHelper notificationHelper;

    public VdoDownloadNotificationHelper(@NonNull Context context, @NonNull String channelId) {
        this.context = context;
        this.channelId = channelId;
        this.notificationHelper = new DownloadNotificationHelper(context, channelId);
    }

    /**
     * The foreground notification shown while downloads run.
     */
    @NonNull
    public Notification buildProgressNotification(@NonNull Context context,
                                                  @NonNull List<Download> downloads,
                                                  int notMetRequirements) {
        return notificationHelper.buildProgressNotification(context,
                android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements);
    }
}
