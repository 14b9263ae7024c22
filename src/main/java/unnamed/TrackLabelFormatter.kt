package unnamed

import com.ralronia.aegis.core.messages.NumberUtils
import com.ralronia.aegis.core.meta.QualityTrackLabels
import com.ralronia.aegis.media.Track
import java.util.Locale
import kotlin.math.round

class TrackLabelFormatter (
    @JvmField val bitrateOffset: Int,
) {

    fun applyLabels(
        videoTracks: List<Track>,
        qualityTrackLabel: QualityTrackLabels,
        durationMillis: Long
    ) {
        // Label types are applied in order. The first type fills tracks that have no label, and
        // each later type appends to them. Null labelTypes leaves every label untouched.
        qualityTrackLabel.labelTypes?.forEach { labelType ->
            val labels: List<String>? = when (labelType) {
                // show dimensions
                "DIMENSION" -> {
                    videoTracks.map { "${it.width}x${it.height}" }
                }
                // show bitrate in kbps
                "kbps" -> {
                    // For example, 1000000 bps with offset 0 gives 976.56, which rounds to 977
                    // kbps.
                    videoTracks.map { "${round((it.bitrate + bitrateOffset) / 1024.0).toInt()} kbps" }
                }
                // show rounded bitrate in kbps
                "ROUNDED_kbps" -> {
                    val kbpsList: List<Double> = videoTracks.map { round((it.bitrate + bitrateOffset) / 1024.0) }
                    val roundedKbpsList: List<Double> = roundToNiceSteps(kbpsList)
                    roundedKbpsList.map { kbps ->
                        "${NumberUtils.formatNumber(kbps)} kbps"
                    }
                }
                // show approx. filesize in megabytes
                "MB" -> {
                    if (durationMillis == 0L) {
                        null // no labels
                    } else {
                        // durationMillis / 1000 drops partial seconds. 8388608 is 8 × 1024 × 1024
                        // bits per MB, so 1048576 bps over 60 s is 7.5, which rounds to 8 MB.
                        videoTracks.map { track ->
                            val durationSeconds = (durationMillis / 1000).toDouble()
                            "${Math.round((track.bitrate + bitrateOffset) * durationSeconds / 8388608)} MB"
                        }
                    }
                }
                // show approx. filesize in megabytes/hr or gigabytes/hr
                "GB_PER_HOUR" -> {
                    videoTracks.map {
                        String.format(
                            Locale.US,
                            "%.1f",
                            ((it.bitrate + bitrateOffset) * 60 / 8192 * 60 / 1024).toDouble()
                        ).toDouble()
                    }.let { sizes ->
                        roundToNiceSteps(sizes)
                    }.map { size ->
                        val sizeFloat = size.toFloat()
                        // 1024 MB/hr or more is shown in GB/hr.
                        if (sizeFloat >= 1024) {
                            "${NumberUtils.formatNumber((sizeFloat / 1024).toDouble())} GB/hr"
                        } else {
                            "${NumberUtils.formatNumber(size)} MB/hr"
                        }
                    }
                }
                "PIXELS" -> {
                    videoTracks.map { track -> "${minOf(track.width, track.height)}p" }
                }
                // lowest bitrate track will be labeled "LQ", highest bitrate track "HQ" ...
                // middle tracks "SD" if there are exactly three tracks, else in ascending order "SD 1", "SD 2".. etc
                "STANDARD_HQ" -> {
                    videoTracks.map { track ->
                        val trackQuality = (track.bitrate + bitrateOffset) / 1024.0
                        val allQualities = videoTracks.map { t -> (t.bitrate + bitrateOffset) / 1024.0 }.sorted()
                        when (trackQuality) {
                            // HQ is tested before LQ, so a single track, or tracks that all share
                            // one bitrate, get "HQ".
                            allQualities.last() -> {
                                "HQ"
                            }
                            allQualities.first() -> {
                                "LQ"
                            }
                            else -> {
                                // With any other count, middle tracks are numbered by sorted
                                // position, and equal bitrates share the first matching number.
                                if (allQualities.size == 3) {
                                    "SD"
                                } else {
                                    "SD ${allQualities.subList(1, allQualities.size - 1).indexOf(trackQuality) + 1}"
                                }
                            }
                        }
                    }
                }
                // label by the smaller dimension: "SD", "HD", "FHD", "2K" or "4K"
                "STANDARD_HD" -> {
                    videoTracks.map { track ->
                        val height = minOf(track.width, track.height)
                        // The smaller side is used, so 1280x720 and 720x1280 both count as 720,
                        // which is HD. 1080 is HD, 1440 is 2K and 2160 is 4K.
                        when {
                            height <= 700 -> "SD"
                            height in 701..1080 -> "HD"
                            height in 1081..1300 -> "FHD"
                            height in 1301..1900 -> "2K"
                            else -> "4K"
                        }
                    }
                }
                else -> null
            }
            if (labels != null) { // applying these labels
                // Every label list is built by mapping over videoTracks, so it lines up index for
                // index with the tracks.
                appendLabelSuffixes(videoTracks, labels as ArrayList<String>, qualityTrackLabel.suffix)
            }
        }
    }

    companion object {

        // for each track: a track without a label gets the label at the same index of "newLabels";
        // otherwise that label is appended to track.label, preceded by the first and followed by the
        // second non-empty piece of "suffix" split into single characters
        @JvmStatic
        fun appendLabelSuffixes(
            videoTracks: List<Track>,
            newLabels: ArrayList<String>,
            suffix: String,
        ) {
            videoTracks.forEachIndexed { index, track ->
                if (track.label == null || track.label!!.isEmpty()) {
                    track.label = "" + newLabels[index]
                } else {
                    val trimmedSuffix = suffix.trim()
                    // Splitting on "" gives empty strings at both ends, so after filtering only
                    // single characters remain. For example, label "Auto", suffix "()" and new
                    // label "720p" give "Auto ( 720p )".
                    val suffixChars = trimmedSuffix.split("").filter { it.isNotEmpty() }
                    val prefixSuffix = (suffixChars.getOrNull(0) ?: "")
                    val postfixSuffix = (suffixChars.getOrNull(1) ?: "")
                    track.label += " $prefixSuffix ${newLabels[index]}"
                    if (postfixSuffix.isNotEmpty()) {
                        track.label += " $postfixSuffix"
                    }
                }
            }
        }

        /** @return list of rounded numbers, corresponding to "numbers" */
        fun roundToNiceSteps(numbers: List<Double>): List<Double> {
            var result = numbers.map { it.toDouble() }
            // count minimum number of digits in any of the numbers ...
            var minDigits = Int.MAX_VALUE
            for (number in result) {
                val numberDigits = NumberUtils.countDigits(number)
                if (minDigits > numberDigits) {
                    minDigits = numberDigits
                }
            }
            // ... then try rounding to an increasing number of digits, up to that minimum ...
            // ... stop when the rounding gives unique values, else keep the numbers as they are
            for (digits in 2..minDigits) {
                val roundedNumbers = numbers.map { NumberUtils.roundToDigits(it, digits) }
                if (roundedNumbers.toSet().size == roundedNumbers.size) {
                    result = roundedNumbers
                    break
                }
            }
            return result
        }
    }
}
