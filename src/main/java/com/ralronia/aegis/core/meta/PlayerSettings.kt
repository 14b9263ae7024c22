package com.ralronia.aegis.core.meta

/**
 * Player UI settings from the meta's `playerConfig.options`, in the order [MetaParser] passes
 * them; the defaults are the ones it uses for absent options. Not to be confused with
 * `core.playback.PlayerSettings`.
 */
data class PlayerSettings(
    val primaryColor: String? = "#FF4081",
    val isTimeVisible: Boolean? = true,
    val isPlayPauseVisible: Boolean? = true,
    val isSeekBarVisible: Boolean? = true,
    val isSpeedLabelVisible: Boolean? = true,
    val showQualityControl: Boolean? = true,
    val isSpeedAndCaptionVisible: Boolean? = true,
    val enableCaptionSearch: Boolean? = true,
    val showFullScreen: Boolean? = true,
    val showVolume: Boolean? = true,
    val isForwardVisible: Boolean? = true,
    val isRewindVisible: Boolean? = true,
    val hideControlsOnPause: Boolean? = false,
    val enableLockControls: Boolean? = true,
    val enableDoubleTapSkip: Boolean? = true,
    val autoResume: Boolean? = true,
    val confirmBeforeAutoResume: Boolean? = true,
    val enableSaveOffline: Boolean? = true,
    /** skip step in ms */
    val seekInterval: Int? = 10000,
    val showReplayAtEnd: Boolean? = true,
    val showScrubbingPreview: Boolean? = false,
    val isChaptersVisible: Boolean? = true,
    val enablePiP: Boolean? = false,
    val enableChromecast: Boolean? = false,
    val showCastWhenDeviceReady: Boolean? = false,
    val autoBitrate: Boolean? = false,
    val conserveSpeedAcrossSession: Boolean? = false,
    val isAutoCaption: Boolean? = false,
    val collapseInSettings: ArrayList<String>? = arrayListOf(),
    val playbackRates: ArrayList<Double>? = arrayListOf(),
    val qualityTrackLabels: QualityTrackLabels? = null,
    val captionStyle: CaptionStyle? = null,
)
