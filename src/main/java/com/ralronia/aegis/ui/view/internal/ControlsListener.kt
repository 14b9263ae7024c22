/*
 * Turns seek bar gestures, clicks and focus moves into calls on the wrapped control view, which
 * holds all the state read and written here. A scrub runs onSeekStart, then any number of
 * onSeekProgress calls, and ends with onSeekStop or onFocusLost. The isScrubbing flag raised at
 * the start tells PlaybackListener's progress and buffer updates to leave the bar alone until the
 * scrub ends. Auto-hide works by removing the view's hideAction while the user interacts and
 * calling scheduleHide when they finish. Clicks that open a menu, pause playback or retry a stall
 * return early, so they schedule no hide.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import android.view.ViewTreeObserver
import androidx.media3.common.Player

/**
 * Internal controller handling user interactions with the playback control UI.
 *
 * This class processes seek bar events, button clicks, and global focus changes,
 * and translates them into playback and UI state updates in PlayerControlView.
 *
 * It also coordinates:
 * - Scrubbing behavior (start, drag, stop)
 * - Playback control actions (play/pause, seek, fast-forward, rewind)
 * - Menu and platform control actions
 * - Auto-hide logic for the controller UI
 */
internal class ControlsListener(private val view: VdoPlayerBaseControlView) :
    CustomAppCompatSeekbar.SeekbarListener,
    View.OnClickListener,
    ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Only user drags update the preview. The chapter label is shown only when a chapter covers
     * the dragged position, chapter titles are enabled and the item is not live; in every other
     * case it is hidden.
     */
    override fun onSeekProgress(seekBar: CustomAppCompatSeekbar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            with(view) {
                updateScrubPreview(progress)

                getChapterAtPosition(progress.toLong())?.let { chapter ->
                    if (settings?.showChapterTitle() == true && !player!!.isCurrentMediaItemLive()) {
                        scrubChapterText.text = chapter
                        scrubChapterText.visibility = View.VISIBLE
                        // Returning here skips the GONE below, which every other path reaches.
                        return
                    }
                }
                scrubChapterText.visibility = View.GONE
            }
        }
    }

    /**
     * Raising isScrubbing makes onProgress and onBufferUpdate skip the bar. Removing hideAction
     * keeps the controls up for the whole drag.
     */
    override fun onSeekStart(seekBar: CustomAppCompatSeekbar, progress: Int) {
        view.apply {
            isScrubbing = true
            showScrubPreview()
            removeCallbacks(hideAction)
        }
    }

    override fun onSeekStop(seekBar: CustomAppCompatSeekbar, progress: Int) {
        view.apply {
            isScrubbing = false

            // The player seeks only once, on release, to the last dragged position. Bar values are
            // milliseconds, matching onLoaded, which sets the bar's max from maxProgressMs.
            player?.seekTo(progress.toLong())
            hideScrubPreview()
            scheduleHide()
        }
    }

    /**
     * Ends a scrub without seeking. Unless the view keeps its controls, the bar snaps back to
     * lastProgress, the last position onProgress wrote.
     */
    override fun onFocusLost() {
        view.apply {
            isScrubbing = false

            if (!shouldKeepControls()) {
                progressBar.progress = lastProgress
            }

            hideScrubPreview()
            scheduleHide()
        }
    }

    override fun onClick(view: View) {
        with(this.view) {
            // While the player is stalled, play/pause acts as a retry. The action listener is
            // told, and no play state is toggled and no hide is scheduled.
            if (playPauseButton == view && this.isPlayerStalled()) {
                actionListener?.onActionClick()
                retryPending = false
                return
            }

            player?.let { player ->
                when (view) {
                    playPauseButton -> {
                        // Pressing while ended first seeks to 0 and pauses, so the next press
                        // plays from the start.
                        player.playWhenReady = if (player.playWhenReady) {
                            if (player.playbackState == Player.STATE_ENDED) {
                                player.seekTo(0)
                            }
                            false
                        } else true
                        // While paused the controls stay on screen
                        if (!player.playWhenReady) {
                            removeCallbacks(hideAction)
                            return
                        }
                    }

                    rewindButton -> {
                        rewindButton.startAnimation(rewindAnimation)
                        rewind()
                    }

                    forwardButton -> {
                        forwardButton.startAnimation(fastForwardAnimation)
                        fastForward()
                    }

                    // The scrub preview is hidden before fullscreen is toggled.
                    fullscreenButton, landscapeButton -> {
                        hideScrubPreview()
                        toggleFullscreen()
                    }

                    retryButton, retryAltButton -> retryAfterError()

                    // Branches that open a menu return, so the scheduleHide at the end is not
                    // called.
                    speedButton -> {
                        openSpeedControl()
                        return
                    }
                    captionButton -> {
                        openCaptionMenu()
                        return
                    }
                    videoButton -> {
                        openVideoMenu()
                        return
                    }

                    backButton -> toggleOrientation()

                    lockButton -> {
                        if (controlsLocked) unlockControls() else lockControls()
                    }

                    replayButton -> replayContent()

                    seekToDefaultButton -> player.seekToDefaultPosition()

                    // clearOfflineVideos is added or removed according to clearOfflineEnabled, and
                    // the contains check keeps it from being added twice. feedback and saveOffline
                    // are removed when hidden.
                    moreButton -> {
                        moreButton.startAnimation(fastForwardAnimation)
                        settings?.moreMenuOptions()?.let {
                            if (clearOfflineEnabled) {
                                if (!it.contains("clearOfflineVideos")) {
                                    it.add("clearOfflineVideos")
                                }
                            } else it.remove("clearOfflineVideos")

                            if (feedbackHidden) it.remove("feedback")
                            if (saveOfflineHidden) it.remove("saveOffline")

                            menuListener?.onShowOptions(4, "", it)
                        }
                        return
                    }

                    // Inside with, this is the control view itself, so this branch handles taps on
                    // it. Taps are ignored while stalled or loading. A visible controller hides
                    // only if hide-on-tap is set or the view keeps its controls, and a hidden one
                    // is shown.
                    this -> {
                        if (!isPlayerStalled() && loadingView.visibility != View.VISIBLE) {
                            if (controllerVisible()) {
                                if (settings?.hideControlsOnTap() == true || shouldKeepControls()) {
                                    hide()
                                }
                            } else {
                                show()
                            }
                        }
                        return
                    }

                    chapterMenuButton, chapterTitleContainer -> {
                        openChapterMenu()
                        return
                    }
                }
            }
            // Reached after every other handled click, after unmatched views, and when there is no
            // player, so the hide timer restarts.
            scheduleHide()
        }
    }

    /**
     * A focus move to any view other than the control view restarts the hide timer. A null target
     * or the view itself leaves the timer unchanged.
     */
    override fun onGlobalFocusChanged(oldView: View?, newView: View?) {
        if (newView != null && newView != this.view) {
            this.view.scheduleHide()
        }
    }
}
