/*
 * Delivers a load error to every PlaybackEventListener of the player on the thread it is posted
 * to. All three types end the same way, calling onLoadError with the current session's init
 * params, so the type records only which stage failed. The session is read when the runnable runs,
 * not when it is created, and nothing is reported if there is no session at that point.
 */
package com.ralronia.aegis.cast;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.VdoPlayer;

final class PlaybackErrorRunnable implements Runnable {

    /**
     * Origin tags: MetaDataCallback passes manifest and meta errors, and joinSession passes
     * session meta errors.
     */
    static final int MANIFEST_ERROR = 0;
    static final int META_DATA_ERROR = 1;
    static final int SESSION_META_DATA_ERROR = 2;

    PlaybackErrorRunnable(CastVdoPlayer player, ErrorDescription description, int type) {
        this.type = type;
        this.player = player;
        this.description = description;
    }

    @Override
    public final void run() {
        switch (type) {
            case META_DATA_ERROR: {
                CastVdoPlayer player = this.player;
                if (player.playbackSession != null) {
                    for (VdoPlayer.PlaybackEventListener listener : player.playbackEventListeners) {
                        listener.onLoadError(player.playbackSession.initParams, description);
                    }
                }
                return;
            }
            case MANIFEST_ERROR: {
                CastVdoPlayer player = this.player;
                if (player.playbackSession != null) {
                    for (VdoPlayer.PlaybackEventListener listener : player.playbackEventListeners) {
                        listener.onLoadError(player.playbackSession.initParams, description);
                    }
                }
                return;
            }
            case SESSION_META_DATA_ERROR:
            default: {
                CastVdoPlayer player = this.player;
                if (player.playbackSession != null) {
                    for (VdoPlayer.PlaybackEventListener listener : player.playbackEventListeners) {
                        listener.onLoadError(player.playbackSession.initParams, description);
                    }
                }
            }
        }
    }

    private final int type;
    private final CastVdoPlayer player;
    private final ErrorDescription description;
}
