/*
 * Deletes one downloaded media item named by the "media_id" input. If the offline store knows the
 * id, the download manager removes the download, the store drops its record, and the work
 * succeeds. Otherwise the work returns retry, so WorkManager runs it again later.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.offline.VdoDownloadManager;

public class DeleteOfflineMediaWorker extends Worker {
    public final String mediaId;

    public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Data data = workerParams.getInputData();
        // Null when the input data has no "media_id" entry.
        this.mediaId = data.getString("media_id");
    }

    @NonNull
    @Override
    public Result doWork() {
        OfflineStore errorReporter = OfflineStore.getInstance(getApplicationContext());
        VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(getApplicationContext());
        if(errorReporter.containsMedia(this.mediaId)){
            // The download is removed before the store record, so the record still exists while
            // the download manager works on it.
            downloadManager.remove(this.mediaId);
            errorReporter.removeMedia(this.mediaId);
            return Result.success();
        }
        else {
            return Result.retry();
        }
    }
}
