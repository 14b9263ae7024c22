/*
 * Hosts a VdoPlayerSupportFragment child with a control overlay and coordinates fullscreen,
 * picture-in-picture, casting, audio focus and the save-offline button around it. The helper
 * listener objects created in the field initializers call back into this fragment's public fields,
 * so those fields are state shared with them. Fullscreen works by moving playerFrame out of
 * videoFrame into a black container added to the activity's content view. Casting works by
 * switchPlayer choosing activePlayer between the local player and castPlayer. Callers use
 * initialize only after onViewCreated has found playerFragment; showControls, taken from arguments
 * or XML before the view exists, decides whether most of this wiring happens.
 */
package com.ralronia.aegis.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.util.Util;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CastSessionAvailabilityListener;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.gesture.AudioFocusHelper;
import com.ralronia.aegis.core.gesture.OptionSelectorDialog;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.messages.NetworkLiveData;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class VdoPlayerUIFragment extends Fragment {

    private static final String TAG = "VdoPlayerUIFragment";

    /**
     * Saved-state keys written by onSaveInstanceState and read back in onViewCreated.
     */
    private static final String KEY_OTP = "otp";
    private static final String KEY_INFO = "playbackInfo";
    private static final String KEY_ID = "customPlayerId";
    private static final String KEY_INIT_PARAMS = "vdoInitParams";

    public VdoPlayerSupportFragment playerFragment;
    public LinearLayout fullScreenContainer;
    public RelativeLayout playerFrame, videoFrame;
    public TextView leftSeekText, rightSeekText;
    public RelativeLayout fastForwardLayout;
    public VdoPlayerControlView controlView;
    public CastConnectView castConnectView;

    /**
     * Set by PlaybackListener.onLoaded or restored from saved state, and passed to each
     * OptionSelectorDialog.
     */
    public volatile String otp, playbackInfo, customPlayerId;
    /**
     * Starts true and flips through showSaveOfflineButton and showSavedOfflineIcon; it decides the
     * icon in onViewStateRestored and gates QueryResultHandler's kind-1 result.
     */
    public volatile boolean savedOffline = true;
    public VdoInitParams initParams = null;
    public OnSaveOfflineListener offlineListener = null;
    public OnSaveOfflineListenerV2 offlineListenerV2 = null;
    public AnalyticsSession analyticsSession = null;

    /**
     * deinitialized is written only by PlayerInitHandler and read by the gesture, focus and
     * playback listeners, which ignore events while it is true.
     */
    public boolean
            playWhenReady = false,
            fullscreen = false,
            handleBackPress = true,
            showControls = true,
            portraitVideo = false,
            deinitialized = false;
    /**
     * defaultOrientation is captured in onViewCreated and restored when fullscreen exits.
     */
    public int orientation, defaultOrientation;
    /**
     * Holds the last fullscreen event name, so applyFullscreen can drop a repeated call in the
     * same direction.
     */
    public String fullscreenState = "";
    public UsageSyncScheduler usageLogger;
    public Dialog infoDialog = null;
    public AudioFocusHelper audioFocusManager;

    /**
     * Holds a CastContext and is set in onViewCreated only when casting is enabled; every use
     * checks both the reference and its referent.
     */
    public WeakReference castContextRef;
    public CastVdoPlayer castPlayer;
    /**
     * Captured in onCreate, before any fullscreen change, and restored by updateSystemUi on exit.
     */
    public int defaultSystemUiFlags = 0;
    public boolean savingOffline = false;
    /**
     * Captured in onCreate, so leaving fullscreen shows the action bar again only if it was
     * showing then.
     */
    public boolean actionBarShown = false;

    public ViewGroup.LayoutParams defaultLayoutParams;
    /**
     * player is the local player from initialization; activePlayer is whichever player
     * switchPlayer last chose, possibly castPlayer.
     */
    public VdoPlayer player, activePlayer;
    public FullScreenActionListener fullScreenListener;
    public PlayerHost.InitializationListener initializationListener;

    /**
     * Does nothing until PlaybackListener.onLoaded has opened an analytics session.
     */
    public final void reportEvent(String name) {
        if (analyticsSession != null) analyticsSession.addEvent(name, "");
    }

    /**
     * Both listener types are handed to OptionSelectorDialog, and their methods are annotated to
     * run on a worker thread.
     */
    public interface OnSaveOfflineListener {
        @WorkerThread
        public String retrievePersistableOtp(String playbackInfo);
    }

    public interface OnSaveOfflineListenerV2 {
        @WorkerThread
        public String retrievePersistableToken(String playbackInfo);
    }

    /**
     * Stays enabled once registered, so the dispatcher hands it every back press. A press that
     * setBackPressCalled has nothing to do for, or any press with handleBackPress false, goes on
     * to the activity's other callbacks or its default back.
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (handleBackPress && (isTelevision() ? controlView.controllerVisible() : fullscreen)) {
                setBackPressCalled();
            } else {
                // Disabling the callback before dispatching again makes the dispatcher skip it, so
                // the press reaches the next callback instead of looping back here; it is
                // re-enabled for later presses.
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        }
    };

    /**
     * Does nothing on state changes; it is added in onResume and removed in onPause or onStop.
     */
    public final CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int i) {}
    };


    /**
     * Attached to the save-offline button in onViewCreated and by showSaveOfflineButton, and
     * removed by showSavedOfflineIcon.
     */
    public final View.OnClickListener offlineButtonListener = v -> {
        OptionSelectorDialog dialog = new OptionSelectorDialog(otp,playbackInfo, customPlayerId, this.downloadOptionsListener, offlineListenerV2, offlineListener);
        dialog.show(getChildFragmentManager(), OptionSelectorDialog.class.getName());
    };

    /**
     * A separate instance from fullscreenActionListener; this one receives the download dialog's
     * selections.
     */
    public final OptionsAndFullscreenListener downloadOptionsListener = new OptionsAndFullscreenListener(this);

    public final PlayerInitHandler playerInitListener = new PlayerInitHandler(this);

    public final MenuActionListener menuListener = new MenuActionListener(this);

    public final MenuSelectionListener menuSelectionListener = new MenuSelectionListener(this);



    public final DownloadEventListener downloadEventListener = new DownloadEventListener(this);

    public final PlaybackListener playbackEventListener = new PlaybackListener(this);

    /**
     * Registered with the activity in onStart and removed in onStop.
     */
    public final Consumer<PictureInPictureModeChangedInfo> pipModeListener = info -> onPictureInPictureModeChanged(info.isInPictureInPictureMode());

    public final PipRequestListener pipRequestListener = () -> {
    };

    public boolean
    pipActive = false;


    public final OptionsAndFullscreenListener fullscreenActionListener = new OptionsAndFullscreenListener(this);

    /**
     * On a new cast session, with controls shown and a cast player present, playback moves to
     * castPlayer at the local player's position and the cast view replaces the controls. The
     * chromecast event is reported even without controls.
     */
    public CastSessionAvailabilityListener castSessionListener = new CastSessionAvailabilityListener() {
        @Override
        public void onCastSessionAvailable() {
            if (showControls) {
                if(castPlayer == null){
                    return;
                }
                switchPlayer(castPlayer, false);
                if (player != null) castPlayer.seekTo(player.getCurrentTime());
                castConnectView.setVisibility(View.VISIBLE);
                castConnectView.showCastState(true, playbackInfo, castPlayer.getTitle());
                controlView.setVisibility(View.GONE);
            }
            reportEvent("chromecastStarted");
        }

        @Override
        public void onCastSessionUnavailable() {
            if (showControls) {
                // switchPlayer carries the cast player's position and play state into initParams
                // before it stops the cast player.
                switchPlayer(player, false);
                castConnectView.showCastState(false, playbackInfo, null);
                castConnectView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            }
            reportEvent("chromecastEnded");
        }
    };

    /**
     * Boolean.FALSE.equals treats a null flag as not false, so system UI is reapplied only when
     * the flag is explicitly false and the controller stops being visible.
     */
    public final VdoPlayerBaseControlView.VisibilityListener controllerVisibilityListener = (visibility) -> {
        Log.i(TAG, "controller visibility " + visibility);
        if (Boolean.FALSE.equals(FeatureFlags.instance.getSystemUiFlag())
                && visibility != View.VISIBLE) {
            updateSystemUi();
        }
    };

    public final View.OnSystemUiVisibilityChangeListener systemUiVisibilityListener = v -> {
        Log.v(TAG, "onSystemUiVisibilityChange");
        // A cleared SYSTEM_UI_FLAG_FULLSCREEN means the status bar is showing again, so the
        // controls are shown along with it.
        if ((v & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            Log.v(TAG, "system ui visible, making controls visible");
            setControlsVisible(true);
        }
    };

    /**
     * Loads the current params onto the cast player when a cast session is available; before
     * params are known, nothing happens.
     */
    public final CastConnectView.CastVideoPlayerListener castConnectListener = () -> {
        if (castPlayer.isCastSessionAvailable()) {
            if (initParams != null) {
                castPlayer.load(initParams);
                castConnectView.showCastState(true, initParams.playbackInfo, castPlayer.getTitle());
            }
        }

    };

    /**
     * Kind 0 makes the listener treat this fragment as its target.
     */
    public final AudioFocusListener audioFocusListener = new AudioFocusListener(this, 0);

    public VdoPlayerUIFragment() {
    }

    public void enterFullScreen() {
        // With showControls false the host manages fullscreen itself, so the call is only logged.
        if (!showControls) {
            Log.e(VdoPlayerUIFragment.class.getName(), "Please manage fullscreen mode within your custom implementation.");
            return;
        }
        applyFullscreen(true);
    }

    public void exitFullScreen() {
        if (!showControls) {
            Log.e(VdoPlayerUIFragment.class.getName(), "Please manage exit fullscreen mode within your custom implementation.");
            return;
        }
        applyFullscreen(false);
    }

    /**
     * The orientation from getResources() is used first, for portrait-video detection, and is then
     * overwritten with the new configuration's orientation. For example, in landscape with an
     * aspect ratio of 0.5625, portraitVideo becomes true and later portrait layouts follow its
     * rules.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        usageLogger.logCaller();
        orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (player != null
                    && player.getPlayerOptions() != null
                    && player.getPlayerOptions().getAspectRatio() < 1) {
                portraitVideo = true;
            }
        }

        orientation = newConfig.orientation;
        if (showControls) {
            String orientationStr = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" :
                    (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNKNOWN"));
            Log.i(TAG, "new orientation " + orientationStr);

            super.onConfigurationChanged(newConfig);
            // In landscape the player view fills its parent.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                controlView.setFitsSystemWindows(false);
            } else {
                // A portrait video outside fullscreen wraps its height while the resources still
                // report portrait, and otherwise falls back to the layout params captured in
                // onViewCreated.
                if (portraitVideo && !fullscreen) {
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }else{
                        playerFragment.requireView().setLayoutParams(defaultLayoutParams);
                    }
                } else {
                    // Otherwise the height fills the parent in fullscreen and wraps its content
                    // outside fullscreen.
                    playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                controlView.setFitsSystemWindows(false);
                controlView.setPadding(0,0,0,0);
            }
            updateSystemUi();
        } else {
            // without the player UI, only resize the player view
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (usageLogger == null) {
            usageLogger = UsageSyncScheduler.getInstance(requireContext());
        }
        Bundle arguments = getArguments();
        // A showControls argument replaces the default of true and is recorded by the usage
        // logger.
        if (arguments != null && arguments.containsKey("showControls")) {
            boolean showControls = arguments.getBoolean("showControls", true);
            if (usageLogger == null) {
                usageLogger = UsageSyncScheduler.getInstance(requireContext());
            }
            usageLogger.logCaller();
            this.showControls = showControls;
        }
        Activity activity = requireActivity();
        defaultSystemUiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();

        ActionBar supportActionbar = null;
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) requireActivity();
            supportActionbar = compatActivity.getSupportActionBar();
        }
        if (supportActionbar != null) {
            actionBarShown = supportActionbar.isShowing();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        if (showControls) {
            NetworkLiveData networkLiveData = new NetworkLiveData(new WeakReference<>(requireContext().getApplicationContext()));
            // The observer only logs network changes, and it stops with the view lifecycle.
            networkLiveData.observe(getViewLifecycleOwner(), (state) -> Log.v(TAG, "network state changed: " + state));
        }
        return inflater.inflate(R.layout.vdo_sample_player, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the child player fragment from calling the init handler after this fragment is
        // destroyed.
        playerFragment.removeInitializationListener(playerInitListener);
        controlView = null;
        castSessionListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (backPressCallback != null) backPressCallback.remove();

        // Clears the decor view listener set in onViewCreated, which refers to this fragment.
        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Reads the attributes from the fragment tag: handleBackPress defaults to true, and
        // showControls changes only when its attribute is present.
        TypedArray a = requireActivity().obtainStyledAttributes(attrs, R.styleable.VdoPlayerUIFragment);
        handleBackPress = a.getBoolean(R.styleable.VdoPlayerUIFragment_handleBackPress, true);
        if (a.hasValue(R.styleable.VdoPlayerUIFragment_showControls)) {
            boolean showControls = a.getBoolean(R.styleable.VdoPlayerUIFragment_showControls, true);
            if (usageLogger == null) {
                usageLogger = UsageSyncScheduler.getInstance(requireContext());
            }
            usageLogger.logCaller();
            this.showControls = showControls;
        }
        a.recycle();
    }

    /**
     * On API 23 and below the scrub player and cast player are released here; above that onStop
     * does the same work, so exactly one of the two does it.
     */
    @Override
    public void onPause() {
        super.onPause();
        //release player
        if (showControls && Util.SDK_INT <= 23) {
            //clear scrubview player
            controlView.releaseScrubPlayer();

            if (castPlayer != null) {
                castPlayer.setSessionAvailabilityListenerWeakRef(null);
                castPlayer.release();
            }
            castPlayer = null;

            if (castContextRef != null && castContextRef.get() != null) {
                ((CastContext) castContextRef.get()).removeCastStateListener(castStateListener);
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        reportEvent(isInPictureInPictureMode ? "pipEnter" : "pipExit");
        if (showControls) {
            if (fullScreenContainer == null) {
                createFullScreenContainer();
            }
            if (isInPictureInPictureMode) {
                // Entering PiP while already in landscape fullscreen keeps the current layout, and
                // returning here also skips the lifecycle check below; otherwise the player frame
                // moves into the full-screen container.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && fullScreenContainer.getVisibility() == View.VISIBLE) {
                    return;
                }
                moveToFullScreenContainer();
                pipActive = true;

            } else {
                // Posted with a 200 ms delay; restorePlayerLayout does nothing if the player frame
                // is no longer inside the container.
                new Handler().postDelayed(() -> restorePlayerLayout(), 200);

            }

            // A PiP change that arrives while the fragment is only CREATED, that is stopped,
            // finishes the activity.
            if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                getActivity().finish();
            }
        }
    }

    /**
     * Creates castPlayer again once onPause or onStop has released it. A resume after a pause with
     * no stop (API 24+) keeps the castPlayer and cast state listener it has.
     */
    @Override
    public void onResume() {
        super.onResume();
        playerFragment.onResume();
        if (showControls) {
            if (FeatureFlags.instance.isCastEnabled(requireContext())
                    && castContextRef != null
                    && castContextRef.get() != null
                    && castPlayer == null) {
                CastContext castContext = (CastContext) castContextRef.get();
                castPlayer = new CastVdoPlayer(castContext);
                castPlayer.setSessionAvailabilityListenerWeakRef(castSessionListener);
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                // With an existing session the cast player becomes active only if it reports the
                // session available; with no session but known params, it still tries to join.
                if (castSession != null) {
                    switchPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : player, false);
                } else if (initParams != null) {
                    castPlayer.joinSession(initParams);
                }

                // Added after the cast player is set up, and removed in onPause or onStop, where
                // castPlayer is also released.
                castContext.addCastStateListener(castStateListener);
            }

        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.v(TAG, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        // Saved only once a load has supplied both otp and playbackInfo; onViewCreated reads the
        // keys back.
        if (showControls && otp != null && playbackInfo != null) {
            outState.putString(KEY_OTP, otp);
            outState.putString(KEY_INFO, playbackInfo);
            outState.putString(KEY_ID, customPlayerId);
            outState.putParcelable(KEY_INIT_PARAMS, initParams);
        }
    }

    @Override
    public void onStart() {
        usageLogger.logCaller();
        Log.d(TAG, "onStart called");
        super.onStart();
        if (showControls) {
            // Added here and removed in onStop, so offline button updates arrive only while the
            // fragment is started.
            VdoDownloadManager.getInstance(requireContext()).addEventListener(downloadEventListener);
            if (getActivity() != null) {
                getActivity().addOnPictureInPictureModeChangedListener(pipModeListener);
            }
        }
    }

    @Override
    public void onStop() {
        usageLogger.logCaller();
        Log.d(TAG,"onStop called");
        if (showControls) {
            VdoDownloadManager.getInstance(requireContext()).removeEventListener(downloadEventListener);
            if (Util.SDK_INT > 23) {
                //clear scrubview player
                controlView.releaseScrubPlayer();

                if (castPlayer != null) {
                    castPlayer.setSessionAvailabilityListenerWeakRef(null);
                    castPlayer.release();
                }
                castPlayer = null;

                if (castContextRef != null && castContextRef.get() != null) {
                    ((CastContext) castContextRef.get()).removeCastStateListener(castStateListener);
                }
            }

            if (getActivity() != null) {
                getActivity().removeOnPictureInPictureModeChangedListener(pipModeListener);
            }

            // The playback listener is added only in PlayerInitHandler.onInitializationSuccess,
            // not in onStart.
            if(player != null && playbackEventListener != null){
                player.removePlaybackEventListener(playbackEventListener);
            }
            // Focus is given up on every stop with controls shown; PlaybackListener requests it
            // again when playback resumes.
            if (audioFocusManager != null) {
                audioFocusManager.abandonFocus();
            }
        }
        super.onStop();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onCreate called");
        // Captured once per view so that applyFullscreen(false) can restore the orientation the
        // activity had requested.
        defaultOrientation = requireActivity().getRequestedOrientation();
        playerFragment = (VdoPlayerSupportFragment) getChildFragmentManager().findFragmentById(R.id.online_vdo_player_fragment);
        if (playerFragment != null) {
            // The child fragment's original layout params, reused when no orientation-specific
            // params apply.
            defaultLayoutParams = playerFragment.getView().getLayoutParams();
        }
        playerFrame = view.findViewById(R.id.rlView);
        videoFrame = view.findViewById(R.id.rlVideo);

        if (showControls) {

            // Restores the values written by onSaveInstanceState, with initParams coming back as a
            // parcelable.
            if (savedInstanceState != null) {
                otp = savedInstanceState.getString(KEY_OTP);
                playbackInfo = savedInstanceState.getString(KEY_INFO);
                customPlayerId = savedInstanceState.getString(KEY_ID);
                initParams = savedInstanceState.getParcelable(KEY_INIT_PARAMS);
            }
            if (FeatureFlags.instance.isCastEnabled(requireContext())) {
                castContextRef = new WeakReference<>(CastContext.getSharedInstance());
            }


            // Tied to the view lifecycle owner, so the dispatcher drops the callback when the view
            // is destroyed.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);

            // keep screen on when player is visible to user
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);

            // The helper delivers focus changes to audioFocusListener, which pauses or resumes the
            // player.
            audioFocusManager = new AudioFocusHelper(requireContext(), audioFocusListener);

            fastForwardLayout = view.findViewById(R.id.rlfastForward);
            fastForwardLayout.setVisibility(View.GONE);

            rightSeekText = view.findViewById(R.id.tvRight);
            rightSeekText.setVisibility(View.GONE);

            leftSeekText = view.findViewById(R.id.tvLeft);
            leftSeekText.setVisibility(View.GONE);

            controlView = view.findViewById(R.id.vdo_player_control_view);

            View saveOfflineButton = controlView.findViewById(R.id.vdo_save_offline);
            saveOfflineButton.setOnClickListener(offlineButtonListener);

            castConnectView = view.findViewById(R.id.player_cast_view);
            castConnectView.setCastVideoPlayerListener(castConnectListener);

            if (castContextRef != null && castContextRef.get() != null) {
                CastContext castContext = (CastContext) castContextRef.get();
                castConnectView.setCastContext(castContext);

                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                // A cast session already connected when the view is created shows the cast view
                // instead of the controls.
                if (castSession != null && castSession.isConnected()) {
                    castConnectView.setVisibility(View.VISIBLE);
                    controlView.setVisibility(View.GONE);
                } else {
                    castConnectView.setVisibility(View.GONE);
                    controlView.setVisibility(View.VISIBLE);
                }

            } else {
                castConnectView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            }

            setControlsVisible(false);

            orientation = getResources().getConfiguration().orientation;

            // Starting in landscape marks the video as portrait, which changes how
            // onConfigurationChanged chooses portrait layouts.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                portraitVideo = true;
            }

            if (android.os.Build.VERSION.SDK_INT >= 28) {
                try {
                    // Passes the window's cutout mode to the control view on API 28 and up; a
                    // failure is only logged.
                    controlView.setDisplayCutoutMode(requireActivity().getWindow().getAttributes().layoutInDisplayCutoutMode);
                } catch (Exception e) {
                    Logger.logError(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (showControls) {

            // savedOffline starts true, so a fresh view shows the saved icon until a query result
            // says otherwise.
            if (savedOffline) {
                showSavedOfflineIcon();
            } else {
                showSaveOfflineButton();
            }

        }
    }

    /**
     * Created lazily by applyFullscreen and PiP. It is hidden until moveToFullScreenContainer.
     */
    public final void createFullScreenContainer() {
        fullScreenContainer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullScreenContainer.setLayoutParams(lp);
        fullScreenContainer.setGravity(Gravity.CENTER);
        fullScreenContainer.setBackgroundColor(Color.BLACK);
        fullScreenContainer.setOrientation(LinearLayout.VERTICAL);
        fullScreenContainer.setVisibility(View.GONE);
    }

    public final void setControlsVisible(boolean visible) {
        Log.v(TAG, (visible ? "show" : "hide") + " controls");
        // controlView must already be set, and onViewCreated sets it only when showControls is
        // true.
        if (visible) {
            controlView.show();
        } else {
            controlView.hide();
        }
    }

    @Deprecated
    public void onBackPressed() {
        usageLogger.logCaller();
        // Exits fullscreen only while the recorded orientation is landscape.
        if (showControls && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyFullscreen(false);
            controlView.setFullscreenState(false);
        }
    }

    public final void applyFullscreen(boolean fullscreen) {
        Log.v(TAG, (fullscreen ? "enter" : "exit") + " fullscreen");
        String expectedState = fullscreen ? "fullScreenEnter" : "fullScreenExit";
        if (expectedState.equals(fullscreenState)) {
            // redundant call
            return;
        }
        reportEvent(expectedState);
        // Recorded before any layout change, so a repeated call in the same direction returns
        // early.
        fullscreenState = expectedState;
        if (fullScreenContainer == null) {
            createFullScreenContainer();
        }
        if (fullscreen) {
            // Unless that flag is set, fullscreen locks orientation: sensor portrait for a ratio
            // in (0, 1), sensor landscape otherwise, including ratio 0 and no player options yet.
            if( !FeatureFlags.instance.isEnabled("onConfigurationChanged")){
                // For example, a 9:16 video with ratio 0.5625 gets sensor portrait, and a 16:9
                // video with ratio about 1.78 gets sensor landscape.
                if(player != null && player.getPlayerOptions() != null && player.getPlayerOptions().getAspectRatio() < 1 && player.getPlayerOptions().getAspectRatio() != 0){
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

            }
            playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Set before moveToFullScreenContainer and updateSystemUi, because updateSystemUi
            // reads fullscreen to choose its flags.
            this.fullscreen = true;
            moveToFullScreenContainer();
        } else {
            requireActivity().setRequestedOrientation(defaultOrientation);

            // The layout follows the configuration's current orientation, and an undefined
            // orientation falls back to the captured default params.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                playerFragment.requireView().setLayoutParams(defaultLayoutParams);
            }
            this.fullscreen = false;
            restorePlayerLayout();
        }
        if (controlView != null) {
            controlView.setFitsSystemWindows(false);
            playerFragment.getView().setFitsSystemWindows(false);
        }
        updateSystemUi();
        // The host's listener hears the final state after layout and system UI have been applied;
        // this differs from fullscreenActionListener, which calls into this method.
        if (fullScreenListener != null) {
            fullScreenListener.onFullscreenAction(this.fullscreen);
        }
    }

    public final boolean isTelevision() {
        // Television mode changes back handling: a back press hides the controller instead of
        // leaving fullscreen.
        return ((UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public void setBackPressCalled() {
        if (isTelevision() && controlView.controllerVisible()) {
            controlView.hide();
        } else if (!isTelevision() && fullscreen && (fullScreenContainer == null || fullScreenContainer.getVisibility() == View.VISIBLE)) {
            applyFullscreen(false);
            controlView.setFullscreenState(false);
        }
    }

    public void initialize(PlayerHost.InitializationListener listener) {
        usageLogger.logCaller();
        // Stored before initialization starts so that PlayerInitHandler can forward every result
        // to it; playerFragment must already be set, which onViewCreated does.
        this.initializationListener = listener;
        playerFragment.initialize(playerInitListener);
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        this.fullScreenListener = listener;
    }

    /**
     * Kept as a no-op; PiP handling does not read it.
     */
    @Deprecated
    public void setPictureInPictureSupport(boolean support) {

    }

    public void addOnSavedOfflineListener(OnSaveOfflineListener listener) {
        usageLogger.logCaller();
        this.offlineListener = listener;
    }

    public void addOnSavedOfflineListenerV2(OnSaveOfflineListenerV2 listener) {
        usageLogger.logCaller();
        this.offlineListenerV2 = listener;
    }

    /**
     * The value goes straight to the child player fragment, and before onViewCreated the call does
     * nothing.
     */
    public void setAspectRatio(float height) {
        usageLogger.logCaller();
        if (playerFragment != null) playerFragment.setAspectRatio(height);
    }

    public void setResizeMode(int resizeMode) {
        usageLogger.logCaller();
        if (playerFragment != null) {
            playerFragment.setResizeMode(resizeMode);
        }
    }

    /**
     * Set the video stretch mode
     *
     * @param videoStretchMode The desired video stretch mode
     */
    @Deprecated
    public void setVideoStretchMode(int videoStretchMode) {
        usageLogger.logCaller();
        if (playerFragment != null) {
            playerFragment.setVideoStretchMode(videoStretchMode);
        }
    }

    @Deprecated
    public int getVideoStretchMode() {
        usageLogger.logCaller();
        return playerFragment == null ? 0 : playerFragment.getVideoStretchMode();
    }

    public int getResizeMode() {
        usageLogger.logCaller();
        // The setters ignore a missing player fragment, but this getter throws.
        if (playerFragment == null) {
            throw new IllegalStateException("Player is not initialized yet");
        }
        return playerFragment.getResizeMode();
    }

    public final void moveToFullScreenContainer() {
        ViewGroup content = (ViewGroup) getActivity().findViewById(android.R.id.content);
        // A view can have only one parent, so the container is detached from any earlier parent
        // before it is added to the content view again.
        if (fullScreenContainer.getParent() != null) {
            ((ViewGroup) fullScreenContainer.getParent()).removeView(fullScreenContainer);
        }
        content.addView(fullScreenContainer);
        fullScreenContainer.removeAllViews();
        // playerFrame is moved, not copied: it leaves videoFrame and becomes the container's only
        // child.
        videoFrame.removeView(playerFrame);
        this.fullScreenContainer.addView(playerFrame);
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public final void restorePlayerLayout() {
        // Acts only while the player frame is inside the container, so a second call, such as the
        // delayed PiP restore, does nothing.
        if( fullScreenContainer.findViewById(R.id.rlView) != null){
            playerFrame = fullScreenContainer.findViewById(R.id.rlView);
            fullScreenContainer.removeView(playerFrame);
            videoFrame.addView(playerFrame);
            fullScreenContainer.setVisibility(View.GONE);
            ((ViewGroup) requireActivity().findViewById(android.R.id.content)).removeView(fullScreenContainer);
        }
    }

    public final void updateSystemUi() {
        if (getActivity() == null) return;
        int systemUiFlags;
        if (fullscreen) {
            // Immersive sticky mode hides both system bars and lays content out behind them; a
            // swipe shows the bars briefly without clearing these flags.
            systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            requireActivity().getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
            if (requireActivity() instanceof AppCompatActivity
                    && ((AppCompatActivity) requireActivity()).getSupportActionBar() != null
            ) {
                Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).hide();
            }

        } else {
            // Leaving fullscreen restores the flags captured in onCreate and shows the action bar
            // only if it was showing then.
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(defaultSystemUiFlags);
            if (requireActivity() instanceof AppCompatActivity
                    && ((AppCompatActivity) requireActivity()).getSupportActionBar() != null && actionBarShown
            ) {

                Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).show();
            }
        }
        if (controlView != null) {
            // Keeps the control view's fullscreen button state in step with the fragment.
            controlView.setFullscreenState(fullscreen);
        }
    }

    public final void showSaveOfflineButton() {
        // Requires controlView; setting savedOffline to false lets QueryResultHandler's kind-1
        // result update the button again.
        savedOffline = false;
        ImageButton saveOfflineButton = controlView.findViewById(R.id.vdo_save_offline);
        saveOfflineButton.setImageResource(R.drawable.vdo_ic_outline_save_offline_24);
        saveOfflineButton.setOnClickListener(offlineButtonListener);
        controlView.setSavedOffline(false);
        controlView.setCastVisibility(true);
    }

    public final void showSavedOfflineIcon() {
        savedOffline = true;
        ImageButton saveOfflineButton = controlView.findViewById(R.id.vdo_save_offline);
        saveOfflineButton.setImageResource(R.drawable.vdo_ic_outline_cloud_done_24);
        // Removing the click listener makes the saved icon inert, and cast is hidden while the
        // media counts as saved.
        saveOfflineButton.setOnClickListener(null);
        controlView.setSavedOffline(true);
        controlView.setCastVisibility(false);
    }

    public final void switchPlayer(VdoPlayer newPlayer, boolean fetchInfoFromOldPlayer) {
        VdoPlayer oldPlayer = activePlayer;
        // Switching to the player that is already active, or switching before any params are
        // known, changes nothing.
        if (oldPlayer == newPlayer || initParams == null) {
            return;
        }

        if (oldPlayer != null) {
            // reset resume pos, playWhenReady
            playWhenReady = oldPlayer.getPlayWhenReady();
            long currentTime = oldPlayer.getCurrentTime();
            // A position of 0 falls back to the stored resume position, so a stored "42000"
            // resumes at 42000; any read or parse failure keeps 0.
            if (currentTime == 0) {
                try {
                    String resumePos = OfflineStore.getInstance(getContext()).loadResume(initParams.mediaId).first;
                    currentTime = Integer.parseInt(resumePos);
                } catch (Exception e) {
                    // eat the exception
                }
            }
            // The old player's position and play state are written into initParams, which the new
            // player then loads, joins or seeks with.
            initParams = initParams.getBuilder()
                    .setResumeTime((int) currentTime)
                    .setAutoplay(playWhenReady).build();
        }

        // Only the player being left is stopped or paused: a null target stops the old active
        // player, a cast target pauses the local player, and a local target stops the cast player.
        if (newPlayer == null) {
            if (activePlayer != null) {
                activePlayer.stop();
            }
        } else if (newPlayer == castPlayer) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        } else {
            if (castPlayer != null) {
                castPlayer.stop();
            }
        }

        activePlayer = newPlayer;

        // A cast player that is still playing is rejoined whatever newPlayer is.
        if (castPlayer != null && castPlayer.isVideoPlaying() && initParams != null) {
            castPlayer.joinSession(initParams);
        } else if (newPlayer != null && initParams != null) {
            if (newPlayer == castPlayer) {
                // When no session can be joined, the params are loaded onto the cast player
                // instead.
                if (!castPlayer.joinSession(initParams)) {
                    castPlayer.load(initParams);
                }
            } else if (!fetchInfoFromOldPlayer) {
                newPlayer.seekTo(initParams.resumeTimeMs);
                newPlayer.setPlayWhenReady(initParams.autoplay);
            }
        }
    }
}
