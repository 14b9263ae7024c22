/*
 * Applies a saved-media query result to the fragment's offline button. It shows the saved icon
 * when any status comes back or when the init params lack playbackInfo or token, and the save
 * button otherwise. Kind 0 always applies the result; any other kind applies it only while
 * savedOffline is false, so it cannot replace a saved icon already shown.
 */
package com.ralronia.aegis.ui.view;

import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;

import java.util.List;

public final class QueryResultHandler implements VdoDownloadManager.QueryResultListener {
    public final int kind;
    public final VdoPlayerUIFragment owner;

    public final VdoInitParams initParams;

    public QueryResultHandler(VdoPlayerUIFragment owner, VdoInitParams initParams, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.initParams = initParams;
    }

    @Override
    public void onQueryResult(List statuses) {
        switch (kind) {
            case 0:
                {
                    VdoPlayerUIFragment owner = this.owner;
                    if (!statuses.isEmpty()) {
                        owner.showSavedOfflineIcon();
                    } else if (this.initParams.playbackInfo == null || this.initParams.token == null) {
                        // A missing playbackInfo or token also leads to the saved icon, which
                        // removes the button's click listener.
                        owner.showSavedOfflineIcon();
                    } else {
                        owner.showSaveOfflineButton();
                    }
                    return;
                }
            default:
                {
                    VdoPlayerUIFragment owner = this.owner;
                    // overwrite the offline icon
                    if (!owner.savedOffline) {
                        if (!statuses.isEmpty()) {
                            owner.showSavedOfflineIcon();
                        } else if (initParams.playbackInfo == null || initParams.token == null) {
                            owner.showSavedOfflineIcon();
                        } else {
                            owner.showSaveOfflineButton();
                        }
                    }
                }
        }
    }
}
