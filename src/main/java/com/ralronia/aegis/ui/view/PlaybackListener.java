/*
 * Receives playback events from the local player on behalf of the fragment. State changes drive
 * audio focus and record playWhenReady. onLoaded copies the loaded params into the fragment,
 * starts two saved-media queries that set the offline button, opens an analytics session and, when
 * a cast session already exists, hands playback to the cast player. onTracksChanged logs video
 * bitrates, and the remaining callbacks only log or do nothing. PlayerInitHandler adds it to the
 * player on initialization, and the fragment's onStop removes it.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.request.PlaybackSessionManager;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class PlaybackListener implements VdoPlayer.PlaybackEventListener {
    public final VdoPlayerUIFragment fragment;
    public PlaybackListener(VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Playing means playWhenReady with a state other than ended, idle or buffering. Only that
        // requests focus, ended abandons it, and other states leave focus unchanged.
        boolean playing = playbackState != VdoPlayer.STATE_ENDED
                && playbackState != VdoPlayer.STATE_IDLE
                && playbackState != VdoPlayer.STATE_BUFFERING
                && playWhenReady;

        VdoPlayerUIFragment owner = this.fragment;
        // After deinitialization no focus change is made, and playWhenReady is not recorded
        // either.
        if (owner.deinitialized) {
            return;
        }
        if (playing) {
            // Active playback.
            if (owner.audioFocusManager == null || !owner.audioFocusManager.requestFocus()) {
                // Reached both when no focus helper exists, which is the case when showControls
                // was false at view creation, and when the request is refused.
                Log.i("VdoPlayerUIFragment", "Audio focus not granted");
            }
        } else if (playbackState == VdoPlayer.STATE_ENDED) {
            if (owner.audioFocusManager != null) {
                owner.audioFocusManager.abandonFocus();
            }
        }

        owner.playWhenReady = playWhenReady;
    }

    @Override
    public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        // Errors are only logged; the fragment's UI is not changed here.
        Log.e("VdoPlayerUIFragment", "onError code " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
    }

    @Override
    public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        Log.e("VdoPlayerUIFragment", "onLoadError code: " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
    }

    @Override
    public void onLoaded(VdoInitParams vdoInitParams) {
        VdoPlayerUIFragment owner = this.fragment;
        // These copies are what the save-offline dialog, the saved-state bundle and switchPlayer
        // read later.
        owner.initParams = vdoInitParams;
        owner.otp = vdoInitParams.token;
        owner.playbackInfo = vdoInitParams.playbackInfo;
        owner.customPlayerId = vdoInitParams.customPlayerId;
        // getContext is null once the fragment is detached, and in that case the offline button
        // queries are skipped.
        Context context = owner.getContext();
        if (context != null) {
            VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(owner.requireContext());
            String mediaId = null;
            try {
                // playbackInfo takes precedence here, while the analytics block below prefers
                // vdoInitParams.mediaId.
                mediaId = owner.playbackInfo != null ? Logger.getIdFromPlaybackInfo(owner.playbackInfo) : vdoInitParams.mediaId;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // json parsing error
                Logger.logError("VdoPlayerUIFragment", Log.getStackTraceString(e));
            } catch (JSONException e) {
                Logger.logError("VdoPlayerUIFragment", Log.getStackTraceString(e));
            }
            if (mediaId != null) {
                VdoDownloadManager.Query savedMediaQuery = new VdoDownloadManager.Query();
                // If the filter cannot be set, neither query runs and the offline button keeps its
                // current state.
                boolean filterSet = true;
                try {
                    savedMediaQuery.setFilterByMediaId(mediaId);
                } catch (Exception e) {
                    Logger.logError("VdoPlayerUIFragment", e.getMessage());
                    filterSet = false;
                }
                if (filterSet) {
                    // Kind 0 applies the saved-items result unconditionally; kind 1 applies the
                    // general query result only while savedOffline is false.
                    downloadManager.getSavedMediaItems(savedMediaQuery, new QueryResultHandler(owner, vdoInitParams, 0));
                    downloadManager.query(savedMediaQuery, new QueryResultHandler(owner, vdoInitParams, 1));
                }
            }
        }
        Log.i("VdoPlayerUIFragment", "onLoaded");

        // Opening the session, the cast handover and the usingPlayerUI event all sit inside this
        // check, so disabling analytics also skips the cast handover.
        if(!vdoInitParams.disableAnalytics){
            String mediaId = null;
            if (vdoInitParams.mediaId != null && !vdoInitParams.mediaId.isEmpty()) {
                mediaId = vdoInitParams.mediaId;
            } else {
                try {
                    // A parse failure leaves mediaId null, and then no session is opened.
                    mediaId = Logger.getIdFromPlaybackInfo(this.fragment.playbackInfo);
                } catch (UnsupportedEncodingException | JSONException e) {
                }
            }
            if (mediaId != null) {
                this.fragment.analyticsSession = PlaybackSessionManager.getInstance().getSession(mediaId, vdoInitParams.offlinePlayback);
            }
            // castContextRef is set only when casting is enabled, and its weak referent can be
            // cleared, so both are checked.
            if (this.fragment.castContextRef != null && this.fragment.castContextRef.get() != null) {

                CastContext castContext = (CastContext) this.fragment.castContextRef.get();
                // getCurrentCastSession returns null when no session is connected, which leaves
                // local playback as it is.
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();

                if (castSession != null) {
                    // The local player is paused before the cast player takes over; when there is
                    // no castPlayer, the pause is the only change.
                    this.fragment.player.setPlayWhenReady(false);
                    if(this.fragment.castPlayer != null){
                        this.fragment.castConnectView.showCastState(true, this.fragment.playbackInfo, this.fragment.castPlayer.getTitle());
                        // Making castPlayer the active player means a later switchPlayer compares
                        // against it.
                        this.fragment.activePlayer = this.fragment.castPlayer;
                        this.fragment.castPlayer.joinSession(vdoInitParams);
                    }

                }
            }

            if (this.fragment.showControls) {
                // reportEvent does nothing when no session was opened above.
                this.fragment.reportEvent("usingPlayerUI");
            }
        }
    }

    @Override
    public void onLoading(VdoInitParams vdoInitParams) {
        Log.i("VdoPlayerUIFragment", "onLoading");
    }

    @Override
    public void onMediaEnded(VdoInitParams vdoInitParams) {
        Log.i("VdoPlayerUIFragment", "onMediaEnded");
    }

    @Override
    public void onMetaDataLoaded(PlayerOption playerOption) {
    }

    @Override
    public void onPlaybackSpeedChanged(float playbackSpeed) {
        Log.i("VdoPlayerUIFragment", "onPlaybackSpeedChanged " + playbackSpeed);
    }

    @Override
    public void onBufferUpdate(long bufferedTime) {
    }

    @Override
    public void onProgress(long progressMillis) {
    }

    @Override
    public void onSeekTo(long millis) {
        Log.i("VdoPlayerUIFragment", "onSeekTo: " + millis);
    }

    @Override
    public void onTimelineChanged(VdoTimeLine timeline, int reason) {
    }

    @Override
    public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        StringBuilder selectedBitrates;
        Log.i("VdoPlayerUIFragment", "onTracksChanged");

        // Lists video tracks only, in kbps by integer division: 2500000 becomes 2500, and 999
        // becomes 0.
        StringBuilder availableBitrates = new StringBuilder("available video bitrates: ");
        for (Track track : availableTracks) {
            if (track.type == Track.TYPE_VIDEO) {
                availableBitrates.append(track.bitrate / 1000).append(" kbps, ");
            }
        }
        Log.i("VdoPlayerUIFragment", availableBitrates.toString());
        selectedBitrates = new StringBuilder("selected video bitrate: ");
        // Each selected video track is appended without a separator; when there are none, only the
        // label is logged.
        for (Track track : selectedTracks) {
            if (track.type == Track.TYPE_VIDEO) {
                selectedBitrates.append(track.bitrate / 1000).append(" kbps");
            }
        }
        Log.i("VdoPlayerUIFragment", selectedBitrates.toString());
    }
}
