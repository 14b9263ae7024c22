/*
 * Keeps the fragment's save-offline button in step with download manager events for the media it
 * is showing. onQueued resolves that media's id and stores it, taking it from the fragment's
 * playbackInfo or, when playbackInfo is null, from its init params. Every other callback acts only
 * when the id the manager passes equals the stored id.
 */
package com.ralronia.aegis.ui.view;

import android.util.Log;
import android.widget.Toast;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class DownloadEventListener implements VdoDownloadManager.EventListener {
    public final VdoPlayerUIFragment fragment;
    /**
     * Stays null until the first onQueued, so completions, deletions and failures reported before
     * any queue event change nothing.
     */
    public String mediaId;

    public DownloadEventListener(VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
        mediaId = null;
    }

    @Override
    public void onQueued(String playbackInfo, DownloadStatus status) {
        // download added to queue
        try {
            // On a parse failure the exception is logged and mediaId keeps whatever value it had
            // before.
            this.mediaId = fragment.playbackInfo != null ?
                    Logger.getIdFromPlaybackInfo(fragment.playbackInfo) : fragment.initParams.mediaId;
        } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException | JSONException e) {
            // json parsing error
            Logger.logError("VdoPlayerUIFragment", Log.getStackTraceString(e));
        }
        // savingOffline is set by the menu's save-offline choice, and clearing it here means the
        // toast shows once per request.
        if (this.mediaId != null && this.mediaId.equals(playbackInfo) && fragment.savingOffline) {
            Toast.makeText(fragment.requireContext(), "Saving offline...", Toast.LENGTH_SHORT).show();
            fragment.savingOffline = false;
        }
    }

    @Override
    public void onChanged(String playbackInfo, DownloadStatus status) {
        // Only STATUS_COMPLETED switches to the saved icon; other changes leave the button alone.
        if (this.mediaId != null && this.mediaId.equals(playbackInfo) && status.status == VdoDownloadManager.STATUS_COMPLETED) {
            fragment.showSavedOfflineIcon();
        }
    }

    @Override
    public void onCompleted(String playbackInfo, DownloadStatus status) {
        if (mediaId != null && mediaId.equals(playbackInfo)) {
            fragment.showSavedOfflineIcon();
        }
    }

    @Override
    public void onDeleted(String playbackInfo) {
        if (mediaId != null && mediaId.equals(playbackInfo)) {
            fragment.showSaveOfflineButton();
        }
    }

    @Override
    public void onFailed(String playbackInfo, DownloadStatus status) {
        if (mediaId != null && mediaId.equals(playbackInfo)) {
            fragment.showSaveOfflineButton();
        }
    }
}
