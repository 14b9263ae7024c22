/*
 * Presents playback controls over a player: the constructor inflates the layout and binds child
 * views, and assigning a player routes every click, seek-bar change and focus change to one
 * ControlsListener and player events to a PlaybackListener. The panel's visibility and the clip
 * arrows are driven through LiveData values watched by PlayerControlViewObserver, so setters only
 * post values and the observers apply them. setPlayerOption turns the media's player config into
 * Settings, which every later visibility check reads, treating missing settings as enabled. A
 * failed load keeps errorParams for retryAfterError, and stallPlayerControls detaches the player
 * and sends play/pause to a supplied action until another player is assigned.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.ralronia.aegis.R
import com.ralronia.aegis.core.gesture.MenuListener
import com.ralronia.aegis.core.gesture.SeekTrigger
import com.ralronia.aegis.core.messages.ErrorMsgProvider
import com.ralronia.aegis.core.messages.FeatureFlags
import com.ralronia.aegis.core.meta.PlayerSettings
import com.ralronia.aegis.core.report.RetryableErrorCodes
import com.ralronia.aegis.core.request.AnalyticsSession
import com.ralronia.aegis.media.ErrorDescription
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.VdoPlayer
import com.ralronia.aegis.player.VdoTexturePlayerView
import com.ralronia.aegis.ui.view.FullScreenActionListener
import com.ralronia.aegis.ui.view.PipRequestListener
import unnamed.TrackLabelFormatter
import java.io.Serializable

/**
 * The player controls: play/pause, seek bar with chapters and clip arrows, rewind/forward,
 * fullscreen, lock, menus, loading, error and replay views. [player] attaches the view's own
 * [ControlsListener] (clicks, seek bar, focus) and [PlaybackListener] (player events).
 */
open class VdoPlayerBaseControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this inflate must
     * stay above the find() fields or every lookup would see an empty layout.
     */
    init {
        View.inflate(context, R.layout.vdo_player_control_view_content, this)
    }

    /**
     * The non-null assertion makes a missing id throw during construction; textureView is looked
     * up without it, so it stays null when the layout has no such view.
     */
    private fun <T : View> find(id: Int): T = findViewById<T>(id)!!

    val controlPanelParent: FrameLayout = find(R.id.vdo_control_panel_parent)
    val controlPanel: View = find(R.id.vdo_control_panel)
    private val topBar: LinearLayout = find(R.id.vdo_top_bar)
    val playPauseButton: ImageButton = find(R.id.vdo_play_pause)
    val rewindButton: ImageButton = find(R.id.vdo_rewind)
    val forwardButton: ImageButton = find(R.id.vdo_forward)
    val fullscreenButton: ImageButton = find(R.id.vdo_fullscreen)
    val landscapeButton: ImageButton = find(R.id.vdo_landscape)
    val retryButton: ImageButton = find(R.id.vdo_retry)
    val retryAltButton: ImageButton = find(R.id.vdo_retry_alt)
    val speedButton: TextView = find(R.id.vdo_speed)
    val captionButton: ImageButton = find(R.id.vdo_caption)
    val videoButton: ImageButton = find(R.id.vdo_quality)
    val backButton: ImageButton = find(R.id.vdo_back)
    val lockButton: ImageButton = find(R.id.vdo_lock)
    val replayButton: ImageButton = find(R.id.vdo_replay)
    val seekToDefaultButton: TextView = find(R.id.vdo_go_live)
    val moreButton: ImageButton = find(R.id.vdo_more)
    val chapterMenuButton: ImageButton = find(R.id.vdo_chapter_menu)
    val chapterTitleContainer: View = find(R.id.vdo_chapter_title_container)
    val chapterTitleText: TextView = find(R.id.vdo_chapter_title)
    val scrubChapterText: TextView = find(R.id.vdo_scrub_chapter)
    val positionText: TextView = find(R.id.vdo_position)
    val durationText: TextView = find(R.id.vdo_duration)
    val progressBar: CustomAppCompatSeekbar = find(R.id.vdo_progress)
    val loadingView: View = find(R.id.vdo_loading)
    val errorView: View = find(R.id.vdo_error_view)
    val errorText: TextView = find(R.id.vdo_error_text)
    val endView: View = find(R.id.vdo_end_view)
    val textureView: VdoTexturePlayerView? = findViewById(R.id.vdo_scrub_preview)
    private var castButton: MediaRouteButton? = null

    /**
     * One listener instance serves clicks, seek-bar changes and global focus changes; its
     * registration is spread over the player setter and the attach and detach callbacks.
     */
    private val controlsListener = ControlsListener(this)
    private val playbackListener = PlaybackListener(this)
    private val scrubSeek = ValueHandler(this, 1)
    /**
     * Posted with HIDE_DELAY_MS by scheduleHide and removed by hide, scheduleHide,
     * updateDoubleTapSeekPreview and onDetachedFromWindow, so only one delayed run is pending at a
     * time.
     */
    val hideAction: Runnable = PlayerControlViewRunnable(this, 1)
    val rewindAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.vdo_timer_animation_left)
    val fastForwardAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.vdo_timer_animation_right)

    /** The control panel's visibility; PlayerControlViewObserver type 1 applies it. */
    private val panelVisibility = MutableLiveData<Int>()
    /** Whether the clip arrows are on; PlayerControlViewObserver type 0 applies [clippingRange]. */
    private val clippingEnabled = MutableLiveData<Boolean>()
    /** durationMs, clip start ms, clip end ms, arrow colour. */
    val clippingRange = MutableLiveData<IntArray>()

    /**
     * Null until setPlayerOption runs; readers compare with != false or == true, so null settings
     * count as every control enabled and no hide-on-pause.
     */
    var settings: Settings? = null
    var initParams: VdoInitParams? = null
    var errorParams: VdoInitParams? = null
    var analyticsSession: AnalyticsSession? = null
    var dialog: AlertDialog? = null

    /**
     * While true, scheduleHide posts nothing and updateProgressData leaves positionText to the
     * scrub preview.
     */
    var isScrubbing = false
    var seekInProgress = false
    /**
     * Set by retryAfterError so repeated taps start at most one retry while it stays set.
     */
    var retryPending = false
    var isErrorRetryable = false
    var controlsLocked = false
    var lastProgress = 0
    /**
     * Duration clamped to at least 0, refreshed on each updateProgressData.
     */
    var maxProgressMs = 0L
    var clearOfflineEnabled = false
    var feedbackHidden = false
    var saveOfflineHidden = false

    var actionListener: ActionListener? = null
    var menuListener: MenuListener? = null
    var visibilityListener: VisibilityListener? = null
    var paramsGenerator: VdoParamsGenerator? = null
    private var pipRequestListener: PipRequestListener? = null
    private var fullscreenActionListener: FullScreenActionListener? = null

    private var option: PlayerOption? = null
    private var seekTrigger = SeekTrigger.DEFAULT
    private var stalled = false
    private var loaderLocked = false
    private var controlsShown = false
    private var fullscreen = false
    private var cutoutMode = 0

    /** Attaching a player hooks the view's own listeners to it and to the buttons. */
    var player: VdoPlayer? = null
        set(value) {
            // The old player is unhooked before the field changes so it stops driving these
            // controls.
            field?.removePlaybackEventListener(playbackListener)
            field = value
            // Assigning any player, including null, undoes stallPlayerControls: the stall flag and
            // the replacement play/pause action are both cleared.
            stalled = false
            actionListener = null
            value?.addPlaybackEventListener(playbackListener)
            // Click listeners are set again on every assignment, null included, so the buttons
            // always route to controlsListener afterwards.
            setOnClickListener(controlsListener)
            for (button in listOf(playPauseButton, rewindButton, forwardButton, fullscreenButton,
                landscapeButton, retryButton, retryAltButton, speedButton, captionButton, videoButton,
                backButton, lockButton, replayButton, seekToDefaultButton, moreButton,
                chapterMenuButton, chapterTitleContainer)) {
                button.setOnClickListener(controlsListener)
            }
            progressBar.setSeekBarChangeListener(controlsListener)
            // Icon and speed label are refreshed at once from the new player; with null both fall
            // back to play and a hidden 1x label.
            refreshPlayPause()
            refreshPlaybackLabels()
        }

    init {
        // observeForever has no lifecycle owner, so these observers react in any lifecycle state;
        // LiveData value writes must happen on the main thread.
        panelVisibility.observeForever(PlayerControlViewObserver(this, 1))
        clippingEnabled.observeForever(PlayerControlViewObserver(this, 0))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered per attach and removed in onDetachedFromWindow, so repeated attach cycles do
        // not stack listeners.
        viewTreeObserver.addOnGlobalFocusChangeListener(controlsListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(controlsListener)
        // Drops a pending auto-hide so it cannot run on a detached view.
        removeCallbacks(hideAction)
        super.onDetachedFromWindow()
    }

    open fun setVdoParamsGenerator(vdoParamsGenerator: VdoParamsGenerator?) {
        paramsGenerator = vdoParamsGenerator
    }

    fun setPipRequestListener(listener: PipRequestListener?) {
        pipRequestListener = listener
    }

    fun setFullscreenActionListener(listener: FullScreenActionListener?) {
        fullscreenActionListener = listener
    }

    fun setControllerVisibilityListener(listener: VisibilityListener?) {
        visibilityListener = listener
    }

    // visibility

    fun show() {
        controlsShown = true
        // the loaded language's direction: ErrorMsgProvider keeps 1 for rtl, View.LAYOUT_DIRECTION_RTL
        layoutDirection = ErrorMsgProvider.getInstance(context).direction
        // Null settings or an unset flag leave the lock button visible.
        lockButton.visibility = if (settings?.playerSettings?.enableLockControls != false) VISIBLE else GONE
        // While locked only the lock button comes up.
        if (!controlsLocked) panelVisibility.value = VISIBLE
        // Restarts the auto-hide timer on each show, so repeated taps keep the controls up another
        // HIDE_DELAY_MS.
        scheduleHide()
    }

    fun hide() {
        controlsShown = false
        removeCallbacks(hideAction)
        lockButton.visibility = GONE
        panelVisibility.value = GONE
    }

    fun controllerVisible(): Boolean = controlsShown

    fun scheduleHide() {
        removeCallbacks(hideAction)
        // Example: shown, not scrubbing and playing, so hideAction runs after 3000 ms; paused, so
        // shouldKeepControls is true and nothing is posted.
        if (controlsShown && !isScrubbing && !shouldKeepControls()) postDelayed(hideAction, HIDE_DELAY_MS)
    }

    /** Controls stay up while paused or ended, unless the settings hide them on pause. */
    fun shouldKeepControls(): Boolean {
        // Without a player the controls are kept, so they never auto-hide.
        val p = player ?: return true
        if (settings?.playerSettings?.hideControlsOnPause == true) return false
        // Example: playWhenReady false gives true, controls stay; playing in STATE_READY gives
        // false, auto-hide allowed.
        return !p.playWhenReady || p.playbackState == VdoPlayer.STATE_ENDED
    }

    // scrubbing

    fun showScrubPreview() {
        // The preview becomes visible only when setPlayerOption built a scrub player for the
        // texture view.
        if (textureView?.player != null) textureView.visibility = VISIBLE
    }

    fun updateScrubPreview(progress: Int) {
        positionText.text = FeatureFlags.formatDuration(progress)
        // The scrub handler is invoked with the same progress value shown as the position text.
        scrubSeek(progress)
    }

    fun hideScrubPreview() {
        textureView?.visibility = GONE
        scrubChapterText.visibility = GONE
    }

    /** Title of the chapter playing at [positionMs]; chapter starts are whole seconds. */
    fun getChapterAtPosition(positionMs: Long): String? =
        option?.chapters?.lastOrNull { (it.startTime.toLongOrNull() ?: Long.MAX_VALUE) * 1000 <= positionMs }?.title

    fun updateDoubleTapSeekPreview(active: Boolean) {
        if (active) {
            show()
            // show() schedules a hide, so it is cancelled right away to keep the controls up for
            // the whole double-tap preview.
            removeCallbacks(hideAction)
        } else {
            scheduleHide()
        }
    }

    // actions

    private fun seekInterval(): Long = (settings?.playerSettings?.seekInterval ?: 10000).toLong()

    fun rewind() {
        val p = player ?: return
        setTrigger(SeekTrigger.CLICK)
        // Clamped at zero: currentTime 4000 with the default 10000 interval seeks to 0.
        p.seekTo(maxOf(0L, p.currentTime - seekInterval()))
    }

    fun fastForward() {
        val p = player ?: return
        setTrigger(SeekTrigger.CLICK)
        // Clamped at the duration: current 55000, duration 60000, interval 10000 seeks to 60000.
        p.seekTo(minOf(p.duration, p.currentTime + seekInterval()))
    }

    fun toggleFullscreen() {
        val enter = !fullscreen
        // The state only changes when a listener returns true; with no listener the comparison is
        // false and nothing happens.
        if (fullscreenActionListener?.onFullscreenAction(enter) == true) setFullscreenState(enter)
    }

    /** The back button leaves fullscreen. */
    fun toggleOrientation() {
        if (fullscreen) toggleFullscreen()
    }

    /**
     * Retries the failed params once; with a params generator, fresh params are fetched off the
     * main thread first (PlayerControlViewRunnable type 0 posts them back).
     */
    fun retryAfterError() {
        // Nothing to retry unless a failed load recorded its params.
        val params = errorParams ?: return
        if (retryPending) return
        retryPending = true
        // The error view is cleared and the loader shown before the retry starts.
        updateErrorView(null)
        setLoading(true)
        if (paramsGenerator != null) {
            // The generator is called off the main thread, so its result must come back to the
            // main thread before loading.
            Thread(PlayerControlViewRunnable(this, 0)).start()
        } else {
            // Without a generator the same failed params are loaded again at once.
            player?.load(params)
        }
    }

    fun replayContent() {
        val p = player ?: return
        endView.visibility = GONE
        // Replay restarts at the init params' start time, or at 0 without params.
        p.seekTo(initParams?.startTimeMs ?: 0L)
        p.playWhenReady = true
        show()
    }

    fun lockControls() {
        controlsLocked = true
        lockButton.setImageResource(R.drawable.vdo_ic_controls_lock)
        // Only the panel is hidden; the lock button keeps its visibility so the user can unlock.
        panelVisibility.value = GONE
    }

    fun unlockControls() {
        controlsLocked = false
        lockButton.setImageResource(R.drawable.vdo_ic_controls_unlock)
        // show() brings the panel back and restarts the auto-hide timer.
        show()
    }

    /** While locked (a double-tap seek runs), buffering does not show the loading view. */
    fun lockLoader(lock: Boolean) {
        loaderLocked = lock
        // Locking also hides any visible loader; unlocking clears seekInProgress, set by
        // setSeekbarProgress during the locked seek.
        if (lock) setLoading(false) else seekInProgress = false
    }

    fun setSeekbarProgress(progress: Int) {
        // Stays true until handleSeekCompletion or lockLoader(false) clears it.
        seekInProgress = true
        progressBar.progress = progress
        lastProgress = progress
    }

    /**
     * An index outside the current speed list throws.
     */
    fun getSpeed(index: Int): Float = speeds()[index]

    private fun speeds(): List<Float> {
        val rates = settings?.playerSettings?.playbackRates
        // Config rates replace the defaults entirely; an empty list counts as missing.
        return if (rates.isNullOrEmpty()) DEFAULT_SPEEDS else rates.map { it.toFloat() }
    }

    // menus

    fun openSpeedControl() {
        val p = player ?: return
        val speeds = speeds()
        // The menu receives the chosen index as a string together with the full speed list.
        val selected = FeatureFlags.findClosestIndex(speeds.toFloatArray(), p.playbackSpeed)
        menuListener?.onShowOptions(1, selected.toString(), ArrayList(speeds))
    }

    fun openCaptionMenu() {
        val p = player ?: return
        // The disable entry is always last, which the fallback below relies on.
        val tracks = p.availableTracks.filter { it.type == Track.TYPE_CAPTIONS } + Track.DISABLE_CAPTIONS
        // Label falls back to language, then to the track's own string.
        val holders = ArrayList(tracks.map { TrackHolder(it, it.label ?: it.language ?: it.toString()) })
        val selectedTracks = p.selectedTracks ?: emptyArray()
        // Example: two caption tracks and none selected gives index -1, replaced by 2, the disable
        // entry.
        val selected = tracks.indexOfFirst { selectedTracks.contains(it) }.let { if (it < 0) tracks.size - 1 else it }
        menuListener?.onShowOptions(6, selected.toString(), holders)
    }

    fun openVideoMenu() {
        val p = player ?: return
        // Highest bitrate first, so the list below starts with the adaptive entry and then the
        // best track.
        val videos = p.availableTracks.filter { it.type == Track.TYPE_VIDEO }.sortedByDescending { it.bitrate }
        settings?.playerSettings?.qualityTrackLabels?.let { TrackLabelFormatter(0).applyLabels(videos, it, p.duration) }
        val tracks = listOf(Track.SET_ADAPTIVE) + videos
        val holders = ArrayList(tracks.map {
            // An unlabelled 1280x720 or 720x1280 track both show as 720p, using the smaller side.
            TrackHolder(it, it.label ?: if (it === Track.SET_ADAPTIVE) it.toString() else "${minOf(it.width, it.height)}p")
        })
        val selectedTracks = p.selectedTracks ?: emptyArray()
        // Adaptive mode selects entry 0; a selection not found gives -1, raised to 0.
        val selected = if (p.isAdaptive) 0 else tracks.indexOfFirst { selectedTracks.contains(it) }.coerceAtLeast(0)
        menuListener?.onShowOptions(3, selected.toString(), holders)
    }

    fun openChapterMenu() {
        // A null chapter list still opens the menu with an empty list.
        menuListener?.onShowOptions(2, "", ArrayList(option?.chapters ?: arrayListOf()))
    }

    fun openClearStorageBottomSheetFragment() {
        menuListener?.onManageSavedMedia()
    }

    fun openSubtitleSearchDialog() {
        // Inflated without a parent because the dialog owns the view.
        val content = LayoutInflater.from(context).inflate(R.layout.vdo_controls_caption_search, null, false)
        val searchView = content.findViewById<SearchView>(R.id.vdo_caption_search_query)!!
        val results = content.findViewById<RecyclerView>(R.id.vdo_caption_search_results)!!
        val status = content.findViewById<AppCompatTextView>(R.id.vdo_caption_search_status)!!
        searchView.queryHint = FeatureFlags.getString(context, "TYPE_HERE", R.string.vdo_type_here_to_search)
        // The adapter is told about the clip only when the init params show clipping; otherwise it
        // gets false and zeros.
        val clip = initParams?.takeIf { it.showClipping }
        val adapter = SubtitleSearchAdapter(context, clip != null, clip?.startTimeMs ?: 0L, clip?.endTimeMs ?: 0L) { cue ->
            // jump to the chosen cue and close the search
            player?.seekTo(cue.startTime)
            dialog?.dismiss()
        }
        results.layoutManager = LinearLayoutManager(context)
        results.adapter = adapter
        // The query listener reads this view's player and sets its seek trigger to SEARCH before
        // searching.
        searchView.setOnQueryTextListener(SubtitleQueryListener(status, adapter, this))
        // Kept in dialog so the cue callback can dismiss it; a second call replaces the reference.
        dialog = AlertDialog.Builder(context).setView(content).create().apply {
            setOnShowListener(PlayerControlViewShowListener(this@VdoPlayerBaseControlView, searchView, 0))
            show()
        }
    }

    // setters

    fun setFullscreenState(fullscreen: Boolean) {
        this.fullscreen = fullscreen
        fullscreenButton.setImageResource(
            if (fullscreen) R.drawable.vdo_ic_controls_fullscreen_exit else R.drawable.vdo_ic_controls_fullscreen_enter)
        backButton.visibility = if (fullscreen) VISIBLE else GONE
        // Cutout padding depends on the fullscreen flag, so it is recomputed here.
        applyCutoutPadding()
    }

    /** A saved video has no "saveOffline" entry in the more menu. */
    fun setSavedOffline(saved: Boolean) {
        saveOfflineHidden = saved
    }

    fun setCastVisibility(visible: Boolean) {
        // The cast button is created at most once, only when shown, cast is enabled and the config
        // does not turn Chromecast off.
        if (visible && castButton == null && FeatureFlags.isCastEnabled(context)
            && settings?.playerSettings?.enableChromecast != false) {
            castButton = MediaRouteButton(context).also {
                CastButtonFactory.setUpMediaRouteButton(context.applicationContext, it)
                // Inserted at position 1 of the top bar.
                topBar.addView(it, 1)
            }
        }
        // Once created, later calls only toggle its visibility and no longer check the settings.
        castButton?.visibility = if (visible) VISIBLE else GONE
    }

    fun setDisplayCutoutMode(mode: Int) {
        cutoutMode = mode
        applyCutoutPadding()
    }

    /** In fullscreen with short-edges or always cutout modes the controls keep clear of the cutout. */
    private fun applyCutoutPadding() {
        // Display cutout insets exist from API 28; other modes, windowed mode or missing root
        // insets give zero padding.
        val cutout = if (Build.VERSION.SDK_INT >= 28 && fullscreen && (cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            || cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS))
            rootWindowInsets?.displayCutout else null
        // Without a cutout all four paddings are reset to 0, undoing any earlier inset.
        controlPanel.setPadding(cutout?.safeInsetLeft ?: 0, cutout?.safeInsetTop ?: 0,
            cutout?.safeInsetRight ?: 0, cutout?.safeInsetBottom ?: 0)
    }

    fun setTrigger(trigger: SeekTrigger) {
        seekTrigger = trigger
    }

    /** Applies the loaded media's settings: chapters, clip range, buttons and the scrub preview. */
    fun setPlayerOption(playerOption: PlayerOption?) {
        option = playerOption
        // A missing option or config falls back to default PlayerSettings, so settings is never
        // null after this call.
        val playerSettings = playerOption?.playerConfig?.playerSettings ?: PlayerSettings()
        settings = Settings(playerSettings)
        // With no player yet, chapters and clip range are laid out against a 0 duration.
        val duration = player?.duration ?: 0L
        // setChapters also loads the clip arrow, so it runs before the clip range is applied.
        progressBar.setChapters(playerOption?.chapters ?: arrayListOf(), duration)
        val params = initParams
        if (params != null && params.showClipping) {
            // Millisecond Longs are narrowed to Int to fit the range array.
            clippingRange.value = intArrayOf(duration.toInt(), params.startTimeMs.toInt(), params.endTimeMs.toInt(), params.markerColor)
            clippingEnabled.value = true
        } else {
            clippingEnabled.value = false
        }
        // Null flags show the view; only an explicit false hides it.
        fun View.shownIf(shown: Boolean?) { visibility = if (shown != false) VISIBLE else GONE }
        playPauseButton.shownIf(playerSettings.isPlayPauseVisible)
        progressBar.shownIf(playerSettings.isSeekBarVisible)
        positionText.shownIf(playerSettings.isTimeVisible)
        durationText.shownIf(playerSettings.isTimeVisible)
        fullscreenButton.shownIf(playerSettings.showFullScreen)
        rewindButton.shownIf(playerSettings.isRewindVisible)
        forwardButton.shownIf(playerSettings.isForwardVisible)
        // Looked up with find, so the layout must contain this id or the call throws.
        find<View>(R.id.vdo_save_offline).shownIf(playerSettings.enableSaveOffline)
        val previewUrl = playerOption?.scrubbingPreviewUrl
        if (playerSettings.showScrubbingPreview == true && !previewUrl.isNullOrEmpty() && textureView != null) {
            // Any earlier scrub player is released first so only one preview player exists.
            releaseScrubPlayer()
            textureView.player = ExoPlayer.Builder(context).build().apply {
                addListener(ErrorLogListener())
                // The surface is attached only if the texture view already has one.
                textureView.surface?.let { setVideoSurface(it) }
                setMediaItem(MediaItem.fromUri(previewUrl))
                prepare()
            }
        }
    }

    fun setLoading(loading: Boolean) {
        // Example: loading true while loaderLocked gives false, so buffering during a double-tap
        // seek shows nothing.
        val shown = loading && !loaderLocked
        loadingView.visibility = if (shown) VISIBLE else GONE
        // INVISIBLE keeps the button's space while the loader sits in its place.
        playPauseButton.visibility = if (shown) INVISIBLE else if (settings?.playerSettings?.isPlayPauseVisible != false) VISIBLE else GONE
    }

    // refresh

    fun updateErrorView(errorDescription: ErrorDescription?) {
        // Null clears the error view and the alternate retry button, leaving the main retry button
        // as it was.
        if (errorDescription == null) {
            errorView.visibility = GONE
            retryAltButton.visibility = GONE
            return
        }
        // Loader off, message set, then the controls are hidden behind the error view.
        setLoading(false)
        errorText.text = errorDescription.getDisplayErrorMessage()
        retryButton.visibility = if (isErrorRetryable) VISIBLE else GONE
        // The alternate retry button always mirrors the main one.
        retryAltButton.visibility = retryButton.visibility
        errorView.visibility = VISIBLE
        hide()
    }

    /** Clears what the previous media left on the controls before a new load. */
    fun initPlayerView() {
        progressBar.progress = 0
        progressBar.secondaryProgress = 0
        lastProgress = 0
        endView.visibility = GONE
        chapterTitleContainer.visibility = GONE
        scrubChapterText.visibility = GONE
        // Without this the previous media's preview player would keep running.
        releaseScrubPlayer()
    }

    fun updateProgressData() {
        val p = player ?: return
        // A negative duration, as for unknown length, becomes 0.
        maxProgressMs = maxOf(0L, p.duration)
        // Skipped while scrubbing so the scrub position text is not overwritten.
        if (!isScrubbing) positionText.text = FeatureFlags.formatDuration(p.currentTime.toInt())
        val live = p.isCurrentMediaItemLive
        seekToDefaultButton.visibility = if (live) VISIBLE else GONE
        // Live media hides the duration and shows the go-live button instead.
        durationText.visibility = if (live || settings?.playerSettings?.isTimeVisible == false) GONE else VISIBLE
    }

    fun verifyAndUpdateCaptionsButton() {
        // No player counts as no captions.
        val hasCaptions = player?.availableTracks?.any { it.type == Track.TYPE_CAPTIONS } == true
        captionButton.visibility =
            if (hasCaptions && settings?.playerSettings?.isSpeedAndCaptionVisible != false) VISIBLE else GONE
    }

    fun verifyAndUpdateChaptersButton() {
        chapterMenuButton.visibility =
            if (!option?.chapters.isNullOrEmpty() && settings?.playerSettings?.isChaptersVisible != false) VISIBLE else GONE
    }

    fun verifyAndUpdateQualityButton() {
        // More than one video track is needed; with one there is nothing to choose.
        val videoTracks = player?.availableTracks?.count { it.type == Track.TYPE_VIDEO } ?: 0
        videoButton.visibility =
            if (videoTracks > 1 && settings?.playerSettings?.showQualityControl != false) VISIBLE else GONE
    }

    /** Speed label, "1.5x" or "2x" as in the speed sheet. */
    fun refreshPlaybackLabels() {
        val p = player
        val speed = p?.playbackSpeed ?: 1f
        // Example: 1.5 gives 15 % 10 = 5, shown as 1.5x; 2.0 gives 20 % 10 = 0, shown as 2x; 1.25
        // gives 12 % 10 = 2, shown as 1.25x.
        speedButton.text = if ((speed * 10).toInt() % 10 != 0) String.format("%sx", speed)
        else String.format("%sx", speed.toInt())
        speedButton.visibility = if (p != null && p.isSpeedControlSupported
            && settings?.playerSettings?.isSpeedLabelVisible != false) VISIBLE else GONE
    }

    fun refreshPlayPause() {
        val p = player
        // A stalled view always shows the play icon, whatever the player state.
        val playing = p != null && !stalled && p.playWhenReady && p.playbackState != VdoPlayer.STATE_ENDED
        playPauseButton.setImageResource(if (playing) R.drawable.vdo_ic_controls_pause else R.drawable.vdo_ic_controls_play)
    }

    fun resetParentLayoutsVisibility() {
        endView.visibility = GONE
        errorView.visibility = GONE
        controlPanelParent.visibility = VISIBLE
    }

    fun handleSeekCompletion() {
        seekInProgress = false
        // The trigger set by rewind, forward or search lasts only until the seek completes.
        seekTrigger = SeekTrigger.DEFAULT
    }

    /** The more menu offers caption search while a caption track is selected. */
    fun updateCaptionSearchBtnVisibility(tracks: Array<Track>) {
        // Without settings or a more-menu list nothing changes.
        val options = settings?.moreMenuOptions() ?: return
        if (tracks.any { it.type == Track.TYPE_CAPTIONS && it != Track.DISABLE_CAPTIONS }
            && settings?.playerSettings?.enableCaptionSearch != false) {
            // The contains check keeps the entry from being added twice on repeated track changes.
            if (!options.contains("captionSearch")) options.add("captionSearch")
        } else {
            options.remove("captionSearch")
        }
    }

    fun applyClippingRange(range: IntArray) {
        // An all-zero range turns the clip arrows and the clip-end pause off.
        progressBar.setClipRange(range[0].toLong(), range[1].toLong(), range[2].toLong(), range[2] == 0, range[3])
        progressBar.invalidate()
    }

    // queries

    fun isPlayerStalled(): Boolean = stalled

    fun hasEncounteredError(): Boolean = errorParams != null

    fun isControlsLocked(): Boolean = controlsLocked

    fun isVideoLoaded(): Boolean = player != null && initParams != null

    // cleanup

    /**
     * The player is gone: events stop, and play/pause runs [action] instead of toggling playback.
     */
    fun stallPlayerControls(action: Runnable) {
        // The listener is removed before the flag is set, so no further events refresh the
        // controls.
        player?.removePlaybackEventListener(playbackListener)
        stalled = true
        // Replaced only by assigning a player again, whose setter clears it.
        actionListener = ActionListener { action.run() }
        releaseScrubPlayer()
        refreshPlayPause()
        hide()
    }

    fun releaseScrubPlayer() {
        // Released before the reference is dropped so the preview player does not leak.
        textureView?.player?.release()
        textureView?.player = null
        textureView?.visibility = GONE
    }

    /** The settings the controls read, from the loaded media's player config. */
    class Settings(@JvmField val playerSettings: PlayerSettings) {
        /**
         * Null counts as visible.
         */
        fun showChapterTitle(): Boolean = playerSettings.isChaptersVisible != false

        /** The player config has no flag for it: a tap hides visible controls. */
        fun hideControlsOnTap(): Boolean = true

        /**
         * Returns the settings' own list, so updateCaptionSearchBtnVisibility edits it in place.
         */
        fun moreMenuOptions(): MutableList<String>? = playerSettings.collapseInSettings

        /**
         * Replay is shown unless the config sets it to false.
         */
        fun showReplayOnEnd(): Boolean = playerSettings.showReplayAtEnd != false
    }

    /** A track offered in the quality and caption sheets, shown by its label. */
    class TrackHolder(val track: Track, private val label: String) : Serializable {
        override fun toString(): String = label

        /**
         * Equality and hashCode use only the track, so two holders with different labels for one
         * track are equal.
         */
        override fun equals(other: Any?): Boolean = other is TrackHolder && other.track == track

        override fun hashCode(): Int = track.hashCode()
    }

    fun interface VisibilityListener {
        fun onVisibilityChanged(visibility: Int)
    }

    fun interface ActionListener {
        fun onActionClick()
    }

    /** Supplies fresh params for a retry, e.g. a new otp; called off the main thread. */
    interface VdoParamsGenerator {
        val newVdoInitParams: VdoInitParams?
    }

    /** Loads the regenerated params on the main thread. */
    class ParamsUpdateTask(private val view: VdoPlayerBaseControlView, private val params: VdoInitParams) : Runnable {
        override fun run() {
            // A player detached before this runs means the params are not loaded.
            view.player?.load(params)
        }
    }

    companion object {
        const val HIDE_DELAY_MS = 3000L

        @Suppress("UNCHECKED_CAST")
        val retryableErrorCodes: List<Int> = RetryableErrorCodes.codes as List<Int>

        /**
         * Used when the config has no rates; index 2 is normal speed.
         */
        private val DEFAULT_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
    }
}
