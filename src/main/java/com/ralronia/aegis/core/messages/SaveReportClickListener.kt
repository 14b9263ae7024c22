/*
 * Handles the confirm button of a report dialog. It reads the issue category at the position ref's
 * current value, the typed problem text, the otp and the playback info, and builds a playback
 * report from them. It then posts the report's JSON text from a new handler thread and dismisses
 * the dialog.
 */
package com.ralronia.aegis.core.messages

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.HandlerThread
import android.widget.EditText
import com.ralronia.aegis.core.gesture.ReportIssues
import com.ralronia.aegis.core.report.ErrorReport
import com.ralronia.aegis.core.report.PlaybackReport
import com.ralronia.aegis.core.report.TrackingInfo
import kotlin.jvm.internal.Ref

internal class SaveReportClickListener(
    private val context: Context,
    private val pos: Ref.IntRef,
    private val input: EditText,
    private val mOtp: String,
    private val mPlaybackInfo: String,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        // pos.element indexes the issue label list; a value outside its range throws before any
        // report is sent.
        val category = context.getString(ReportIssues.issues.getLabels()[pos.element])
        val problem = input.text.toString()
        val trackingInfo = TrackingInfo(mOtp, mPlaybackInfo)
        val errorReport = ErrorReport(category, problem)
        // mPlaybackInfo fills both the report's videoID and the tracking info's playbackInfo.
        val playbackReport = PlaybackReport(mPlaybackInfo, trackingInfo, errorReport).toString().also {
            postReportOnNetwork(it)
        }

        // dismiss dialog
        di.dismiss()
    }

    private fun postReportOnNetwork(it: String) {
        // A new thread is started for every report sent, and quits once it has posted the report.
        val backgroundThread = HandlerThread("DefaultRH:NetworkThread")
        backgroundThread.start()
        Handler(backgroundThread.looper, ReportCallback(it)).sendEmptyMessage(0)
        // quitSafely still lets the message already queued above run before the looper stops, so
        // the report is posted even though quit is called immediately.
        backgroundThread.quitSafely()
    }
}
