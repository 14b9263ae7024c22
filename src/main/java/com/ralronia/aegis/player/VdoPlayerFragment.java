package com.ralronia.aegis.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.app.Fragment;

import com.ralronia.aegis.core.meta.TaskRunnable;
import com.ralronia.aegis.media.ErrorDescription;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An android.app.Fragment that hosts one VdoPlayerView and acts as its PlayerHost; its logic, shared
 * with VdoPlayerSupportFragment (androidx), is in PlayerFragmentHost.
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
        this.mainHandler.post(new TaskRunnable(this, 24));
    }

    public final void initializePlayer() {
        this.playerStarted = true;
        this.playerView.initialize(this.playerCallback);
    }

    @Override
    public void addInitializationListener(InitializationListener initializationListener) {
        PlayerFragmentHost.addListener(this.initializationListeners, initializationListener);
    }

    @Override
    public void removeInitializationListener(InitializationListener initializationListener) {
        PlayerFragmentHost.removeListener(this.initializationListeners, initializationListener);
    }

    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        return PlayerFragmentHost.getPlayer(this.playerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        PlayerFragmentHost.resume(this.playerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        PlayerFragmentHost.packUp(false, this.playerStarted, this.playerView);
    }

    @Override
    public void onStop() {
        super.onStop();
        PlayerFragmentHost.packUp(true, this.playerStarted, this.playerView);
    }

    @Override
    public void onDestroyView() {
        this.released = true;
        PlayerFragmentHost.release(this.playerView, this.playerCallback);
        super.onDestroyView();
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
            PlayerFragmentHost.notifySuccess(this.fragment.initializationListeners, this.fragment, player, restored);
        }

        @Override
        public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
            PlayerFragmentHost.notifyFailure(this.fragment.initializationListeners, this.fragment, errorDescription);
        }

        /** Another view became active: the listeners hear it once, then are dropped. */
        @Override
        public void onDeInitializationSuccess() {
            this.fragment.mainHandler.post(new TaskRunnable(this, 25));
        }
    }
}
