/*
 * Renders a video id, tracking info and error report as one JSON object. The id is inserted as
 * given, while the other two supply their own JSON text.
 */
package com.ralronia.aegis.core.report

internal class PlaybackReport(private val videoID: String,
                              private val trackingInfo: TrackingInfo,
                              private val report: ErrorReport) {

    override fun toString(): String {
        return "{\"videoID\":\"" + videoID + "\",\"trackingInfo\":" + trackingInfo + ",\"report\":" + report + '}'.toString()
    }

}
