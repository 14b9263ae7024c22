package com.ralronia.aegis.core.messages

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Parcel
import android.util.Base64
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ralronia.aegis.R
import com.ralronia.aegis.core.gesture.ReportIssues
import com.ralronia.aegis.core.request.SessionFactory
import com.ralronia.aegis.player.VdoInitParams
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * SDK-wide switches and small shared helpers: localized UI strings, the codec check, cast
 * availability, and the init params carried in a media item's extras.
 */
object FeatureFlags {

    /** Widevine security level a load expects or falls back to. */
    enum class SecurityLevel { L1, L3, NOT_SET }

    @JvmField
    val instance: FeatureFlags = this

    /** Re-apply system UI when the controls hide only when this is FALSE; null counts as TRUE. */
    val systemUiFlag: Boolean? = null

    /** Named switches; none is on unless set here. */
    fun isEnabled(name: String): Boolean = false

    /** Whether the download service is started in the foreground when it is not running yet. */
    fun shouldStartForeground(): Boolean = true

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("systemUiFlag", systemUiFlag)
        .put("startForeground", shouldStartForeground())

    /** The UI string for key from the loaded language, else the resource. */
    fun getString(context: Context, key: String, resId: Int): String =
        ErrorMsgProvider.getInstance(context).getMessage(key, context.getString(resId))

    fun getMessage(context: Context, key: String, resId: Int): String = getString(context, key, resId)

    fun getLocalizedString(context: Context, key: String, resId: Int): String = getString(context, key, resId)

    /** Cast is on when the app declares a Cast options provider in its manifest. */
    fun isCastEnabled(context: Context): Boolean =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(OPTIONS_PROVIDER_KEY) != null

    private const val OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"

    /** Whether the device has a decoder for the format. */
    fun isFormatSupported(context: Context, format: Format): Boolean {
        val mimeType = format.sampleMimeType ?: return false
        return try {
            MediaCodecUtil.getDecoderInfo(mimeType, false, false)?.isFormatSupported(format) == true
        } catch (e: MediaCodecUtil.DecoderQueryException) {
            false
        }
    }

    @JvmStatic
    fun defaultAcceptLanguage(context: Context): String =
        context.resources.configuration.locales[0].toLanguageTag()

    /** The init params as Base64 of their parcel, as BaseVdoPlayer puts them in the item's extras. */
    @JvmStatic
    fun encodeParams(params: VdoInitParams): String {
        val parcel = Parcel.obtain()
        try {
            params.writeToParcel(parcel, 0)
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)
        } finally {
            parcel.recycle()
        }
    }

    @JvmStatic
    fun toInitParams(mediaItem: MediaItem): VdoInitParams? {
        val encoded = mediaItem.mediaMetadata.extras?.getString("vdoInitParams") ?: return null
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            return VdoInitParams.CREATOR.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /** "m:ss", or "h:mm:ss" from an hour up. */
    fun formatDuration(durationMs: Int): String {
        val total = durationMs / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /** Download size of a stream of bitrate (bits/s) lasting durationMicros, in MB. */
    fun formatSize(bitrate: Int, durationMicros: Long): String {
        val bytes = bitrate.toLong() * durationMicros / 8 / 1_000_000
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /** Index of the value nearest to target, -1 for an empty array. */
    fun findClosestIndex(values: FloatArray, target: Float): Int {
        var best = -1
        for (i in values.indices) {
            if (best < 0 || Math.abs(values[i] - target) < Math.abs(values[best] - target)) best = i
        }
        return best
    }

    /** The more menu's "about player": the SDK version. */
    fun showAboutPlayerDialog(context: Context): Dialog = AlertDialog.Builder(context)
        .setTitle(R.string.vdo_about_player)
        .setMessage(context.getString(R.string.vdo_sdk_version, SessionFactory.getSdkVersion()))
        .setPositiveButton(android.R.string.ok, DismissClickListener())
        .show()

    /**
     * The more menu's "feedback": a category picker and a text box; send posts the report. An
     * open-URL video, whose fixed meta offers feedback, has no otp or playbackInfo: they go as "".
     */
    fun showFeedbackDialog(context: Context, otp: String?, playbackInfo: String?): Dialog {
        val pos = Ref.IntRef()
        val labels = ReportIssues.issues.getLabels()
        val picker = NumberPicker(context).apply {
            minValue = 0
            maxValue = labels.size - 1
            displayedValues = labels.map { context.getString(it) }.toTypedArray()
            setOnValueChangedListener(PositionPickerListener(pos))
        }
        val input = EditText(context).apply { setHint(R.string.vdo_report_describe) }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(picker)
            addView(input)
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.vdo_report_title)
            .setView(content)
            .setPositiveButton(R.string.vdo_report_send, SaveReportClickListener(context, pos, input, otp.orEmpty(), playbackInfo.orEmpty()))
            .setNegativeButton(android.R.string.cancel, DismissClickListener())
            .show()
    }
}
