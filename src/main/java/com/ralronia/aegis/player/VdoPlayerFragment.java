package com.ralronia.aegis.player;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.app.Fragment;

import com.ralronia.aegis.core.meta.TaskRunnable0;
import com.ralronia.aegis.media.ErrorDescription;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An android.app.Fragment that hosts one VdoPlayerView and acts as its PlayerHost. The view is packed
 * up when the fragment stops and resumed when it comes back; the player is released with the view.
 * VdoPlayerSupportFragment is the same for androidx, so keep the two in step.
 */
public class VdoPlayerFragment extends Fragment implements PlayerHost {
    public VdoPlayerView playerView;
    public final CopyOnWriteArraySet initializationListeners = new CopyOnWriteArraySet();
    public final PlayerCallback playerCallback = new PlayerCallback(this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Set when the view and its player are released; a late initialize post then does nothing. */
    public boolean released;
    /** Set once the view was asked to start a player, so stopping has something to pack up. */
    public boolean playerStarted;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.released = false;
        this.playerView = new VdoPlayerView(getActivity());
        return this.playerView;
    }

    /**
     * The listener hears the result; the player itself starts on the next main-loop turn.
     */
    @Override
    public void initialize(InitializationListener initializationListener) {
        addInitializationListener(initializationListener);
        this.mainHandler.post(new TaskRunnable0(this, 24));
    }

    public final void initializePlayer() {
        this.playerStarted = true;
        this.playerView.initialize(this.playerCallback);
    }

    @Override
    public void addInitializationListener(InitializationListener initializationListener) {
        if (initializationListener != null) {
            this.initializationListeners.add(initializationListener);
        }
    }

    @Override
    public void removeInitializationListener(InitializationListener initializationListener) {
        if (initializationListener != null) {
            this.initializationListeners.remove(initializationListener);
        }
    }

    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        if (this.playerView == null) {
            throw new PlayerHostNotReadyException();
        }
        return this.playerView.getPlayer();
    }

    /**
     * A view packed up by onStop (not one that another view replaced) is restored: it starts again
     * once its surface exists, and the listeners are told the player was restored.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.playerView != null && this.playerView.packedUp && !this.playerView.deinitialized) {
            this.playerView.restore(this.playerView.getLastPlaybackState());
        }
    }

    /** Up to API 23 the activity is not visible once paused, so the view packs up here. */
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            packUp();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            packUp();
        }
    }

    @Override
    public void onDestroyView() {
        this.released = true;
        if (this.playerView != null) {
            this.playerView.removeInitializationListener(this.playerCallback);
            if (!this.playerView.packedUp) {
                this.playerView.packUp();
            }
            this.playerView.releasePlayer();
        }
        super.onDestroyView();
    }

    private void packUp() {
        if (this.playerStarted && this.playerView != null && !this.playerView.packedUp) {
            this.playerView.packUp();
        }
    }

    public void setAspectRatio(float ratio) {
        this.playerView.setAspectRatio(ratio);
    }

    public void setResizeMode(int mode) {
        this.playerView.setResizeMode(mode);
    }

    public int getResizeMode() {
        return this.playerView.getResizeMode();
    }

    @Deprecated
    public void setVideoStretchMode(int mode) {
        this.playerView.setVideoStretchMode(mode);
    }

    @Deprecated
    public int getVideoStretchMode() {
        return this.playerView.getVideoStretchMode();
    }

    /**
     * Registered with the view; passes each result on to the fragment's listeners with the fragment
     * as the host.
     */
    public static final class PlayerCallback implements PlayerHost.InitializationListener {
        public final VdoPlayerFragment fragment;

        public PlayerCallback(VdoPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean restored) {
            for (InitializationListener listener : (CopyOnWriteArraySet<InitializationListener>) this.fragment.initializationListeners) {
                listener.onInitializationSuccess(this.fragment, player, restored);
            }
        }

        @Override
        public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
            for (InitializationListener listener : (CopyOnWriteArraySet<InitializationListener>) this.fragment.initializationListeners) {
                listener.onInitializationFailure(this.fragment, errorDescription);
            }
        }

        /** Another view became active: the listeners hear it once, then are dropped. */
        @Override
        public void onDeInitializationSuccess() {
            this.fragment.mainHandler.post(new TaskRunnable0(this, 25));
        }
    }
}
