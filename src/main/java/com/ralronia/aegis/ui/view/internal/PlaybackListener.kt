/*
 * Receives player event callbacks and writes their results into the shared control view: error
 * fields, loading state, progress bar values and chapter labels. A load begins with onLoading,
 * which clears earlier errors, and is followed by onLoadError or onLoaded; onLoaded sets the
 * duration, bar range and menu buttons, then shows the controls. While the user scrubs or a seek
 * is in progress, onProgress and onBufferUpdate leave the bar untouched so they do not fight
 * ControlsListener's drag. onProgress also pauses playback near initParams' endTimeMs and sets
 * clippingUiDisabled, so the pause fires only until that flag is cleared again.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import androidx.media3.common.Player
import com.ralronia.aegis.core.gesture.SavedItemsCallback
import com.ralronia.aegis.core.messages.FeatureFlags
import com.ralronia.aegis.media.ErrorDescription
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.offline.VdoDownloadManager
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.VdoPlayer
import com.ralronia.aegis.player.VdoTimeLine

/**
 * Internal playback listener that bridges player events into the control view system.
 *
 * This class observes playback lifecycle events (loading, buffering, completion, errors,
 * position updates, etc.), forwards relevant information to PlayerControlView, and keeps
 * the UI in sync with the current playback state.
 *
 * It handles:
 * - Player state changes and errors
 * - Buffer and progress updates
 * - Media lifecycle transitions (load, end, replay)
 * - Automatic control visibility and UI refresh logic
 */
internal class PlaybackListener(
    val view: VdoPlayerBaseControlView
) : VdoPlayer.PlaybackEventListener {

    /**
     * Retry and error state is reset before the new load, so an error view from an earlier attempt
     * is not left on screen.
     */
    override fun onLoading(vdoInitParams: VdoInitParams) {
        with(view) {
            retryPending = false
            errorParams = null
            updateErrorView(null)
            initPlayerView()
            setLoading(true)
        }
    }

    /**
     * Stores the params that failed. The error counts as retryable only when its code is in
     * retryableErrorCodes.
     */
    override fun onLoadError(vdoInitParams: VdoInitParams, errorDescription: ErrorDescription) {
        with(view) {
            errorParams = vdoInitParams
            isErrorRetryable = VdoPlayerBaseControlView.retryableErrorCodes.contains(errorDescription.errorCode)
            updateErrorView(errorDescription)
        }
    }

    override fun onLoaded(vdoInitParams: VdoInitParams) {
        with(view) {
            initParams = vdoInitParams
            retryPending = false

            setPlayerOption(player!!.playerOptions)
            VdoDownloadManager.getInstance(context)
                .getSavedMediaItems(
                    VdoDownloadManager.Query(),
                    SavedItemsCallback.forVideos(this@PlaybackListener)
                )
            updateProgressData()
            // The bar works in milliseconds, truncated to Int.
            progressBar.max = maxProgressMs.toInt()

            durationText.text = FeatureFlags.formatDuration(player!!.duration.toInt())
            verifyAndUpdateCaptionsButton()
            verifyAndUpdateChaptersButton()
            verifyAndUpdateQualityButton()
            refreshPlaybackLabels()
            resetParentLayoutsVisibility()
            show()
        }
    }

    /**
     * Buffering shows the loading indicator and any other state hides it. Reaching READY lets the
     * view finish a pending seek.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        with(view) {
            refreshPlayPause()
            setLoading(playbackState == Player.STATE_BUFFERING)
            if (playbackState == Player.STATE_READY) handleSeekCompletion()
        }
    }

    override fun onMetaDataLoaded(playerOption: PlayerOption) {
    }

    /**
     * Errors raised during playback get the same handling as load errors.
     */
    override fun onError(vdoInitParams: VdoInitParams, errorDescription: ErrorDescription) {
        with(view) {
            errorParams = vdoInitParams
            isErrorRetryable = VdoPlayerBaseControlView.retryableErrorCodes.contains(errorDescription.errorCode)
            updateErrorView(errorDescription)
        }
    }

    /**
     * With replay enabled, the end screen replaces the controls and focus moves to its replay
     * button; otherwise nothing changes.
     */
    override fun onMediaEnded(vdoInitParams: VdoInitParams) {
        with(view) {
            if (settings?.showReplayOnEnd() == true) {
                endView.visibility = View.VISIBLE
                hide()
                replayButton.requestFocus()
            }
        }
    }

    override fun onPlaybackSpeedChanged(speed: Float) {
        view.refreshPlaybackLabels()
    }

    override fun onTracksChanged(oldTracks: Array<Track>, newTracks: Array<Track>) {
        view.updateCaptionSearchBtnVisibility(newTracks)
    }

    /**
     * Buffer progress is ignored while scrubbing.
     */
    override fun onBufferUpdate(bufferProgressMs: Long) {
        with(view) {
            if (!isScrubbing) {
                progressBar.setSecondaryProgress(bufferProgressMs.toInt())
            }
        }
    }

    override fun onProgress(currentProgressMs: Long) {
        with(view) {
            updateProgressData()

            // During a scrub or seek the primary bar is not moved, but the end-time check still
            // runs, so reaching the mark still pauses.
            if (isScrubbing || seekInProgress) {
                if (!progressBar.clippingUiDisabled) {
                    // The pause window spans 500 ms either side of endTimeMs. With endTimeMs
                    // 60000, any position from 59500 to 60500 inclusive pauses the player.
                    val startMark = initParams?.endTimeMs!! - 500L
                    val endMark = initParams?.endTimeMs!! + 500L

                    if (currentProgressMs <= endMark && startMark <= currentProgressMs) {
                        player?.playWhenReady = false
                        progressBar.clippingUiDisabled = true
                    }
                }
                return
            }

            // lastProgress is the position onFocusLost restores after an abandoned scrub.
            progressBar.progress = currentProgressMs.toInt().also { lastProgress = it }

            // Live items get no chapter title and no end-time check.
            if (player!!.isCurrentMediaItemLive()) return

            val chapter = getChapterAtPosition(currentProgressMs)

            // The label and its container are shown or hidden together.
            if (chapter != null && settings?.showChapterTitle() == true) {
                chapterTitleText.text = chapter
                chapterTitleText.visibility = View.VISIBLE
                chapterTitleContainer.visibility = View.VISIBLE
            } else {
                chapterTitleContainer.visibility = View.GONE
                chapterTitleText.visibility = View.GONE
            }

            if (!progressBar.clippingUiDisabled) {
                val startMark = initParams?.endTimeMs!! - 500L
                val endMark = initParams?.endTimeMs!! + 500L

                if (currentProgressMs <= endMark && startMark <= currentProgressMs) {
                    player?.playWhenReady = false
                    progressBar.clippingUiDisabled = true
                }
            }
        }
    }

    override fun onSeekTo(seekPositionMs: Long) {
    }

    /**
     * Timeline changes can alter the progress data, so it is refreshed.
     */
    override fun onTimelineChanged(timeline: VdoTimeLine, reason: Int) {
        view.updateProgressData()
    }
}
