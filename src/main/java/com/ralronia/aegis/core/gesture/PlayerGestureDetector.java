/*
 * Turns touches on the player's control view into pinch zoom and double-tap seek requests for a
 * GestureListener. onTouch feeds every event to a ScaleGestureDetector and a GestureDetector, and
 * both call back into this object. A double tap in the left or right third moves the running
 * seekOffset by ten seconds and shows an animated label. It also posts a SeekRunnable for that
 * single step and restarts a 500 ms ResetRunnable, which clears the offset and re-enables single
 * taps. The label animation's listener schedules the overlay to hide 1.5 s after the animation
 * starts, and the end of a pinch reports zoom in or out from the accumulated scale.
 */
package com.ralronia.aegis.core.gesture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralronia.aegis.R;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

import java.util.Locale;

public class PlayerGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    public final RelativeLayout gestureOverlay;
    public final TextView rewindLabel;
    public final TextView forwardLabel;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final GestureListener listener;
    public final VdoPlayerControlView controlView;
    /**
     * The pinch's scale so far: onScaleBegin sets 1 and onScale multiplies in each getScaleFactor,
     * the change since the previous scale event, so the whole pinch decides zoom in or out.
     */
    public float scaleFactor = 0;
    /**
     * False from a seek double tap until ResetRunnable runs, so confirmed single taps in that
     * window don't click the control view.
     */
    public boolean tapEnabled = true;
    /**
     * Bound to the looper of the thread that constructs this detector; only seekRunnable is posted
     * here.
     */
    public final Handler handler = new Handler();
    /**
     * ResetRunnable and hideRunnable are posted here, on the main looper, since they change views
     * and the gesture flags.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Animation forwardAnimation;
    public final Animation rewindAnimation;
    /**
     * Seconds summed over consecutive double taps; for example, three rewind taps within 500 ms of
     * each other give -30. ResetRunnable sets it back to 0.
     */
    public int seekOffset = 0;
    /**
     * Step of the latest double tap, -10 or 10. SeekRunnable sends this instead of the running
     * sum, so the listener gets one step per tap.
     */
    public int lastSeekDelta = 0;

    public final SeekRunnable seekRunnable = new SeekRunnable(this);
    public final ResetRunnable resetRunnable = new ResetRunnable(this);
    public final DispatchRunnable hideRunnable = new DispatchRunnable(this, 0);

    public PlayerGestureDetector(Activity activity,
                                 VdoPlayerControlView controlView,
                                 RelativeLayout gestureOverlay,
                                 TextView forwardLabel,
                                 TextView rewindLabel,
                                 GestureListener listener) {
        // One listener serves both label animations, and its start callback schedules the overlay
        // to hide.
        SeekAnimationListener seekAnimationListener = new SeekAnimationListener(this);
        this.controlView = controlView;
        this.gestureOverlay = gestureOverlay;
        this.rewindLabel = rewindLabel;
        this.forwardLabel = forwardLabel;
        scaleDetector = new ScaleGestureDetector(activity.getBaseContext(), this);
        gestureDetector = new GestureDetector(activity, this);
        this.listener = listener;

        // init animations
        forwardAnimation = AnimationUtils.loadAnimation(activity, R.anim.vdo_timer_animation_right);
        rewindAnimation = AnimationUtils.loadAnimation(activity, R.anim.vdo_timer_animation_left);

        rewindAnimation.setAnimationListener(seekAnimationListener);
        forwardAnimation.setAnimationListener(seekAnimationListener);
    }

    @Override
    public boolean onDown(@NonNull MotionEvent event) {
        return true;
    }

    @Override
    public void onLongPress(@NonNull MotionEvent e) {
        super.onLongPress(e);
    }

    // got double tap event for seek
    @Override
    public boolean onDoubleTap(@NonNull MotionEvent event) {

        // No seek and no overlay while the player is stalled, has failed, is locked or has no
        // loaded video. Returning false tells the gesture detector the tap was not handled.
        if (controlView.isPlayerStalled() || controlView.hasEncounteredError() || controlView.isControlsLocked() || !controlView.isVideoLoaded())
            return false;

        int originalWidth = controlView.getWidth();
        int originalHeight = controlView.getHeight();


        // seek left/rewind
        if (event.getX() < originalWidth / 3f && event.getY() > originalHeight / 5d && event.getY() < originalHeight * 4 / 5d) {

            tapEnabled = false;
            controlView.updateDoubleTapSeekPreview(true);

            // Removing before posting makes the reset fire 500 ms after the last double tap, so
            // quick taps keep summing into seekOffset.
            mainHandler.removeCallbacks(resetRunnable);
            mainHandler.postDelayed(resetRunnable, 500L);

            seekOffset += -10;
            lastSeekDelta = -10;

            handler.post(seekRunnable);

            gestureOverlay.setVisibility(View.VISIBLE);
            rewindLabel.setVisibility(View.VISIBLE);
            // The label shows the running sum, for example "-20 Seconds" after two rewind taps;
            // the minus sign comes from the negative value itself.
            rewindLabel.setText(String.format(Locale.getDefault(), "%d Seconds", this.seekOffset));
            rewindLabel.startAnimation(rewindAnimation);
            return true;
        }

        // seek right/forward
        if (event.getX() > (originalWidth * 2f / 3f) && event.getY() > originalHeight / 5d && event.getY() < originalHeight * 4 / 5d) {

            tapEnabled = false;

            controlView.updateDoubleTapSeekPreview(true);

            mainHandler.removeCallbacks(resetRunnable);
            mainHandler.postDelayed(resetRunnable, 500L);

            seekOffset += 10;
            lastSeekDelta = 10;

            handler.post(seekRunnable);

            gestureOverlay.setVisibility(View.VISIBLE);
            forwardLabel.setVisibility(View.VISIBLE);
            // The plus sign is written into the format, and the value is the running sum, for
            // example "+20 Seconds" after two forward taps.
            forwardLabel.setText(String.format(Locale.getDefault(), "+%d Seconds", this.seekOffset));
            forwardLabel.startAnimation(forwardAnimation);
            return true;
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(@NonNull MotionEvent event) {
        return true;
    }

    // got pinch gesture for resizing
    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
        scaleFactor = 1;
        return true;
    }

    // got pinch gesture for resizing
    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector) {
        scaleFactor *= detector.getScaleFactor();
        return true;
    }

    // got pinch gesture for resizing
    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector) {

        // A factor of exactly 1, as when onScale never ran, counts as zoom out.
        if (scaleFactor > 1) {
            listener.onZoomIn();
        } else {
            listener.onZoomOut();
        }
    }

    // got single tap, passed on as a click on the control view unless a double tap seek is running
    @Override
    public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {

        if (tapEnabled)
            controlView.performClick();

        return super.onSingleTapConfirmed(e);
    }

    // got touch for pinch resize and double tap to seek
    @Override
    public boolean onTouch(View view, @NonNull MotionEvent event) {
        // Both detectors see every event, so pinches and double taps are tracked from the same
        // stream. Returning true keeps the rest of each gesture's events coming to this listener.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface GestureListener {
        void onZoomIn();

        void onZoomOut();

        void onSeek(int offset);

        void onSeekReset();
    }
}
