/*
 * Builds the expanded Cast controller screen from the "meta" JSON string stored in the current
 * remote item's custom data. onCreate parses that string into player options and a caption list,
 * then hides or binds each control (seek bar, times, forward, rewind, play-pause, chapters,
 * caption search, captions, speed) to the inherited uiMediaController. Chapter and speed picks
 * come back from OptionsBottomSheet through selectionListener, which seeks or changes the rate on
 * the remote media client. castSessionManager is assigned only in onResume's CastContext callback,
 * which also shows the device name, and the volume dialog reads it. Caption search runs
 * SubtitleSearcher on every query change and seeks to the cue the user taps.
 */
package com.ralronia.aegis.cast.internal

import android.app.AlertDialog
import android.graphics.Insets
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.ralronia.aegis.R
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer
import com.ralronia.aegis.core.binding.VdoExpandedControlsBinding
import com.ralronia.aegis.core.gesture.OptionSelectListener
import com.ralronia.aegis.core.meta.MetaParser
import com.ralronia.aegis.core.messages.FeatureFlags
import com.ralronia.aegis.core.network.SubtitleSearcher
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheet
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.ui.view.internal.SubtitleSearchAdapter
import java.util.concurrent.Executor

/**
 * Custom implementation of ExpandedControllerActivity.
 */
class CustomExpandedControlsActivity : ExpandedControllerActivity() {
    /**
     * Inflated in onCreate before setContentView; every control lookup and listener below reads
     * it, so nothing may touch it earlier.
     */
    lateinit var binding: VdoExpandedControlsBinding

    /**
     * Set only inside the CastContext success callback in onResume; as a lateinit it must be
     * assigned before the volume button builds its SeekBarCastAwareVolumizer.
     */
    private lateinit var castSessionManager: SessionManager

    /**
     * Filled together with speedLabels from playerSettings.playbackRates, so index i names the
     * same rate in both lists; both stay null when no custom rates are given.
     */
    private var playbackSpeeds: ArrayList<Float>? = null
    private var speedLabels: ArrayList<String>? = null
    /**
     * Starts at 1, then is replaced at the end of onCreate by FeatureFlags.findClosestIndex for
     * 1f, or by null when playbackSpeeds is null; it is passed as a string to the speed sheet.
     */
    private var selectedSpeedIndex: Int? = 1

    /**
     * Stays null when the "meta" string is missing or fails to parse; playerOption and captions
     * then fall back to null and an empty list.
     */
    private var mediaMeta: MetaParser? = null
    private var playerOption: PlayerOption? = null
    /**
     * Readable from outside so CaptionSearchQueryListener can take the first caption; after
     * onCreate it is never null, only empty when nothing was parsed.
     */
    var captions: ArrayList<Caption>? = null
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VdoExpandedControlsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val mediaInfo = uiMediaController.remoteMediaClient?.mediaInfo
        val customData = mediaInfo?.customData
        try {
            // The !! turns a missing client, media info, custom data or "meta" key into an
            // exception, which is caught the same way as a parse error.
            mediaMeta = MetaParser(customData?.getString("meta")!!)
        } catch (jsonException: Exception) {
            // finish() only schedules the close; the rest of onCreate still runs with mediaMeta
            // null, so the null-safe calls below take their default branches.
            finish()
        }

        // Built with an empty string and null; when mediaMeta is null this stays null, and so does
        // playerSettings below.
        playerOption = mediaMeta?.let { metaParser ->
            metaParser.buildPlayerOption(
                "",
                null
            )
        }

        // The list is created first and filled in place by parseCaptions, so captions is an empty
        // list rather than null when there is no metadata.
        captions = ArrayList<Caption>().also {
            mediaMeta?.parseCaptions(it)
        }

        uiMediaController.bindTextViewToMetadataOfCurrentItem(
            binding.tvTitle,
            MediaMetadata.KEY_TITLE
        )
        uiMediaController.bindTextViewToMetadataOfCurrentItem(
            binding.tvSubtitle,
            MediaMetadata.KEY_SUBTITLE
        )

        val size: Point
        // On API 30 and above the size comes from currentWindowMetrics bounds, which span the
        // whole window including system bars; older versions read the default display's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = getSystemService(WindowManager::class.java)!!
            val metrics = windowManager.currentWindowMetrics
            val insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(
                metrics.windowInsets,
                window.decorView.rootView
            )
            val insets = Insets.max(
                metrics.windowInsets.getInsets(
                    WindowInsets.Type.navigationBars()
                ),
                insetsCompat.displayCutout?.let { displayCutoutCompat ->
                    Insets.of(
                        displayCutoutCompat.safeInsetLeft,
                        displayCutoutCompat.safeInsetTop,
                        displayCutoutCompat.safeInsetRight,
                        displayCutoutCompat.safeInsetBottom
                    )
                } ?: Insets.NONE)
            size = Point(
                windowManager.currentWindowMetrics.bounds.width(),
                windowManager.currentWindowMetrics.bounds.height()
            )
        } else {
            val displayMetrics = DisplayMetrics()
            val windowManager = getSystemService(WindowManager::class.java)!!
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            size = Point()
            size.x = displayMetrics.widthPixels
            size.y = displayMetrics.heightPixels
        }

        // The window size is the image hint, so the background request matches the screen; the
        // logo drawable is shown when no image is available.
        uiMediaController.bindImageViewToImageOfCurrentItem(
            binding.ivBackground,
            ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, size.x, size.y),
            R.drawable.vdo_logo_thumb
        )

        // Each click builds a fresh dialog and volumizer bound to the current castSessionManager.
        binding.btnVolume.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val volumeView = layoutInflater.inflate(R.layout.vdo_cast_volume, null)
            val seekBarVolume = volumeView.findViewById<SeekBar>(R.id.seek_bar_volume)!!
            builder.setView(volumeView)

            // setup ability to change device volume
            val volumeAgent = SeekBarCastAwareVolumizer(
                this,
                castSessionManager,
                seekBarVolume
            )
            // Each click registers another observer on the activity lifecycle, until its dialog is
            // dismissed: then it stops listening and leaves the lifecycle.
            lifecycle.addObserver(volumeAgent)
            // Removing the observer alone would not stop the volumizer, so onStop is called by
            // hand to end its listening when the dialog closes.
            builder.setOnDismissListener {
                lifecycle.removeObserver(volumeAgent)
                volumeAgent.onStop(this)
            }

            // show
            builder.create()
            builder.setCancelable(true)
            builder.show()
        }

        // Every check below uses "== false" on a nullable flag, so only an explicit false hides a
        // control; a null playerSettings or null flag leaves it visible and bound.
        val playerSettings = playerOption?.playerConfig?.playerSettings

        // seekBar support
        if (playerSettings?.isSeekBarVisible == false) {
            binding.seekBar.visibility = View.INVISIBLE
        } else {
            // The number is the progress update interval in milliseconds.
            uiMediaController.bindSeekBar(binding.seekBar, 1000)
        }

        // Time labels support
        if (playerSettings?.isTimeVisible == false) {
            binding.tvDuration.visibility = View.INVISIBLE
            binding.tvPosition.visibility = View.INVISIBLE
        } else {
            uiMediaController.bindTextViewToStreamPosition(binding.tvPosition, true)
            uiMediaController.bindTextViewToStreamDuration(binding.tvDuration)
        }

        // Forward support
        if (playerSettings?.isForwardVisible == false) {
            binding.btnForward.visibility = View.INVISIBLE
        } else {
            // Forward is bound only when seekInterval is present, passed as the skip step in
            // milliseconds; without it the button stays visible but unbound.
            playerSettings?.seekInterval?.let { seekInterval ->
                uiMediaController.bindViewToForward(
                    binding.btnForward,
                    seekInterval.toLong()
                )
            }
        }

        // Rewind support
        if (playerSettings?.isRewindVisible == false) {
            binding.btnRewind.visibility = View.INVISIBLE
        } else {
            // Same rule as forward: visible but unbound when seekInterval is null.
            playerSettings?.seekInterval?.let { seekInterval ->
                uiMediaController.bindViewToRewind(
                    binding.btnRewind,
                    seekInterval.toLong()
                )
            }
        }

        // Play-pause support
        if (playerSettings?.isPlayPauseVisible == false) {
            binding.btnPlayPause.visibility = View.INVISIBLE
        } else {
            // The !! makes a missing drawable resource throw during onCreate.
            val playDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.vdo_ic_play,
                null
            )!!
            val pauseDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.vdo_ic_pause,
                null
            )!!
            val stopDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.vdo_ic_pause,
                null
            )!!
            uiMediaController.bindImageViewToPlayPauseToggle(
                binding.btnPlayPause,
                playDrawable,
                pauseDrawable,
                stopDrawable,
                null,
                false
            )
        }

        // bind chapter button
        if (playerSettings?.isChaptersVisible == false) {
            // Hidden when chapters are turned off, or when the chapter list exists but is empty.
            binding.btnChapters.visibility = View.GONE
        } else if (playerOption?.chapters != null && playerOption!!.chapters!!.size == 0) {
            binding.btnChapters.visibility = View.GONE
        } else {
            // A null chapter list keeps the button; clicking then does nothing, because the let
            // below yields no sheet.
            binding.btnChapters.setOnClickListener {
                // option type 2: chapter list
                val optionsBottomSheetFragment = playerOption?.chapters?.let {
                    // Type 2 marks a chapter list; selectionListener uses the same number to treat
                    // the pick as a chapter.
                    OptionsBottomSheet.newInstance(
                        2,
                        "",
                        ArrayList(it))
                }

                // Both sheets share selectionListener, which tells chapter and speed picks apart
                // by the type value.
                optionsBottomSheetFragment?.setActionCallBack(selectionListener)
                optionsBottomSheetFragment?.show(
                    supportFragmentManager,
                    VdoPlayerUIFragment::class.java.name
                )
            }
        }

        // bind search button
        if (playerSettings?.isSpeedAndCaptionVisible == false) {
            // Search follows the speed-and-caption flag and is hidden when the caption list is
            // empty, which includes the case of no metadata.
            binding.btnSearch.visibility = View.GONE
        } else if ((captions != null && captions!!.size == 0)) {
            binding.btnSearch.visibility = View.GONE
        } else {
            binding.btnSearch.setOnClickListener {
                val builder = AlertDialog.Builder(this)
                val view: View = layoutInflater.inflate(R.layout.vdo_controls_caption_search, null, false)
                val queryTextView : SearchView = view.findViewById(R.id.vdo_caption_search_query)!!
                queryTextView.queryHint = FeatureFlags.getString(
                    this,
                    "TYPE_HERE",
                    R.string.vdo_type_here_to_search)

                val recyclerView: RecyclerView = view.findViewById(R.id.vdo_caption_search_results)!!
                val errorTextView: AppCompatTextView = view.findViewById(R.id.vdo_caption_search_status)!!

                builder.setView(view)
                val dialog: AlertDialog = builder.create()
                // Keeps the keyboard up as soon as the dialog opens, so typing can start at once.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                // Tapping a result seeks straight to the cue's startTime, used as the millisecond
                // position MediaSeekOptions expects, then closes the dialog.
                val resultAdapter = SubtitleSearchAdapter(this,
                    false, 0L, 0L) { position ->
                    // jump to the selected cue and close the search
                    uiMediaController.remoteMediaClient?.seek(
                        MediaSeekOptions.Builder().setPosition(position.startTime).build()
                    )
                    dialog.dismiss()
                }

                recyclerView.adapter = resultAdapter
                recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

                // Searching runs on each text change through CaptionSearchQueryListener, which
                // writes errors to errorTextView and results to resultAdapter.
                queryTextView.setOnQueryTextListener(CaptionSearchQueryListener(errorTextView, this, resultAdapter))

                // Focus is requested only after the dialog is shown, when the SearchView is
                // attached to a window.
                dialog.setOnShowListener {
                    queryTextView.requestFocus()
                }

                dialog.show()
            }
        }

        // bind caption button
        if (playerSettings?.isSpeedAndCaptionVisible == false) {
            binding.btnCaption.visibility = View.GONE
        } else if ((captions != null && captions!!.size == 0)) {
            binding.btnCaption.visibility = View.GONE
        } else {
            // Turning captions on and off on the receiver is left to the Cast SDK's closed-caption
            // binding.
            uiMediaController.bindViewToClosedCaption(binding.btnCaption)
        }

        // Speed support
        if (playerSettings?.isSpeedLabelVisible == false) {
            binding.tvSpeed.visibility = View.GONE
        } else {
            binding.tvSpeed.setOnClickListener {
                // option type 1: playback speed list
                val optionsBottomSheetFragment =
                    playbackSpeeds?.toMutableList()?.let {
                        // Type 1 marks the speed list, and the current index goes in as a string;
                        // with null playbackSpeeds no sheet is built and the click does nothing.
                        OptionsBottomSheet.newInstance(1,
                            selectedSpeedIndex.toString(), ArrayList(it))
                    }

                optionsBottomSheetFragment?.setActionCallBack(selectionListener)
                optionsBottomSheetFragment?.show(supportFragmentManager,
                    VdoPlayerUIFragment::class.java.name)
            }
        }
        // custom playback rates
        val playbackRates = playerSettings?.playbackRates
        // Whole rates get integer labels and others keep their decimals: 1.5 gives 15 mod 10 = 5
        // and the label "1.5x", while 2.0 gives 20 mod 10 = 0 and the label "2x".
        if (playbackRates != null && playbackRates.isNotEmpty()) {
            playbackSpeeds = ArrayList()
            speedLabels = ArrayList()
            for (rate in playbackRates) {
                playbackSpeeds?.add(rate.toFloat())
                if ((rate * 10).toInt().mod(10) != 0) {
                    speedLabels?.add(String.format("%sx", rate.toFloat()))
                } else {
                    speedLabels?.add(String.format("%sx", rate.toInt()))
                }
            }
        }

        // Runs after the list is built so the remembered index refers to the custom rates; with no
        // custom rates it becomes null.
        selectedSpeedIndex = playbackSpeeds?.let { speeds ->
            com.ralronia.aegis.core.messages.FeatureFlags.findClosestIndex(
                speeds.toFloatArray(), 1f
            )
        }
        // The receiver is reset to 1.0x each time this screen is created, matching the index
        // chosen just above.
        uiMediaController.remoteMediaClient?.setPlaybackRate(1.0)
    }

    private val selectionListener = object : OptionSelectListener {
        // type picks the action: 2 with a Chapter seeks, 1 with a Float changes speed; any other
        // pair is ignored.
        override fun onOptionSelected(option: Any?, index: Int, type: Int?) {
            // With no remote media client, no pick has any effect.
            if (uiMediaController.remoteMediaClient != null) {
                // chapter selected
                if (type != null && type == 2 && option is Chapter) {
                    val selectedChapter = option
                    try {
                        // Chapter start times are whole seconds times 1000: a startTime of 12.7
                        // becomes 12, then 12000 ms.
                        val seekOptions = MediaSeekOptions.Builder()
                            .setPosition(selectedChapter.startTime.toInt() * 1000L).build()
                        uiMediaController.remoteMediaClient!!.seek(seekOptions)
                    } catch (ignored: Exception) {

                    }
                }
                // playback speed selected
                if (type != null && type == 1 && option is Float) {
                    val selectedSpeed = option
                    try {
                        // The label follows the index nearest to the picked value, while the rate
                        // sent below is taken from the sheet's own index.
                        selectedSpeedIndex = playbackSpeeds?.let { speeds ->
                            com.ralronia.aegis.core.messages.FeatureFlags.findClosestIndex(speeds.toFloatArray(), selectedSpeed)
                        }
                        binding.tvSpeed.text = "${speedLabels?.get(selectedSpeedIndex!!)}"
                        playbackSpeeds?.let { speeds ->
                            val speed = speeds[index]
                            uiMediaController.remoteMediaClient!!.setPlaybackRate(speed.toDouble())
                        }
                    } catch (ignored: Exception) {

                    }
                }
            }
        }
    }

    /**
     * Shows the localized prefix followed by the device's friendly name, or clears the label when
     * there is no session, no device or an empty name.
     */
    private fun showCastDeviceName(castSession: CastSession?) {
        if (castSession != null && castSession.castDevice != null) {
            if (!TextUtils.isEmpty(castSession.castDevice?.friendlyName)) {

                val deviceName = FeatureFlags.getString(this,
                    "CONNECT_WITH",
                    R.string.vdo_now_playing_on) + castSession.castDevice?.friendlyName

                binding.tvCastDevice.text = deviceName
                uiMediaController.onPreloadStatusUpdated()
                return
            }
        }
        binding.tvCastDevice.text = ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.vdo_expanded_controls, menu)
        // Wires the cast route button into the menu item declared in the inflated menu.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    override fun onResume() {
        super.onResume()
        // update name of the connected device.
        CastContext.getSharedInstance(this, Executor { it.run() })
            .addOnSuccessListener { castContext ->
                castSessionManager = castContext.sessionManager
                // The session is null when nothing is connected, and showCastDeviceName then
                // clears the label.
                val castSession = castSessionManager.currentCastSession
                showCastDeviceName(castSession)
            }
    }

    /**
     * Holds the status label, host activity and adapter of one search dialog, so each dialog gets
     * its own listener.
     */
    private class CaptionSearchQueryListener(
        private val statusView: AppCompatTextView,
        private val hostActivity: CustomExpandedControlsActivity,
        private val resultAdapter: SubtitleSearchAdapter,
    ) :
        SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            // No action implementation here as we handle the search on query text change
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // An empty query clears the results and hides the status instead of searching.
            if (newText.isNotEmpty()) {
                // Only the first caption track is searched; with an empty list this call throws,
                // which the empty-caption check in onCreate guards against by hiding the search
                // button.
                val caption = hostActivity.captions?.get(0)
                SubtitleSearcher().searchSubtitles(caption,
                    newText,
                    object : SubtitleSearchListener {
                        override fun onResult(result: List<SubtitleCue>?) {
                            // A successful result hides any earlier error and replaces the
                            // adapter's list.
                            statusView.visibility = View.GONE
                            resultAdapter.setSubtitles(result)
                        }

                        override fun onError(error: SubtitleSearchListener.Error?) {
                            statusView.visibility = View.VISIBLE
                            // Each known error shows its own string; any other value, including
                            // null, leaves the status visible but blank.
                            when (error) {
                                SubtitleSearchListener.Error.CAPTION_NOT_SELECTED ->
                                    statusView.text = hostActivity.getString(R.string.vdo_caption_not_selected)
                                SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE ->
                                    statusView.text = hostActivity.getString(R.string.vdo_unable_to_parse_caption_file)
                                SubtitleSearchListener.Error.INVALID_FILE_URL ->
                                    statusView.text = hostActivity.getString(R.string.vdo_invalid_file_url)
                                SubtitleSearchListener.Error.NETWORK_ERROR ->
                                    statusView.text = hostActivity.getString(R.string.vdo_network_error)
                                else -> statusView.text = ""
                            }
                        }
                    })
            } else {
                resultAdapter.clearSubtitles()
                statusView.visibility = View.GONE
            }
            // Returning true marks every text change as handled by this listener.
            return true
        }
    }
}
