/*
 * Serves two roles for the fragment. It turns the options chosen in the download dialog into a
 * download request, and it forwards control-view fullscreen actions to applyFullscreen.
 */
package com.ralronia.aegis.ui.view;

import android.util.Log;
import android.widget.Toast;

import com.ralronia.aegis.core.gesture.OptionSelectorDialog;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.Arrays;

public final class OptionsAndFullscreenListener implements OptionSelectorDialog.SelectionListener, FullScreenActionListener {

    public final VdoPlayerUIFragment owner;

    public OptionsAndFullscreenListener(VdoPlayerUIFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSelected(DownloadOptions options, int[] selection, boolean fromQueue) {
        Log.i("VdoPlayerUIFragment", selection.length + " options selected: " + Arrays.toString(selection));
        DownloadSelections selections = new DownloadSelections(options, selection);
        DownloadRequest request = new DownloadRequest.Builder(selections).build();
        VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(owner.requireContext());
        try {
            // fromQueue picks enqueueV2 and otherwise saveOffline; an IllegalArgumentException or
            // IllegalStateException from either is logged and shown as a toast instead of
            // propagating.
            if (fromQueue) {
                downloadManager.enqueueV2(request);
            } else {
                downloadManager.saveOffline(request);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            String message = "enqueue failed: " + e.getMessage();
            Log.e("VdoPlayerUIFragment", message);
            Toast.makeText(owner.requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onFullscreenAction(boolean enterFullscreen) {
        owner.applyFullscreen(enterFullscreen);
        // Always reports the action as handled, whether applyFullscreen applied the change or
        // dropped it as a repeat of the current state.
        return true;
    }

}
