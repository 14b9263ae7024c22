/*
 * Pairs the playback token with the playback info, compares and hashes on both, and renders them
 * as a JSON object with keys otp and playbackInfo.
 */
package com.ralronia.aegis.core.report

internal class TrackingInfo(private val token: String, private val playbackInfo: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingInfo) return false
        if (token != other.token) return false
        if (playbackInfo != other.playbackInfo) return false
        return true
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + playbackInfo.hashCode()
        return result
    }

    override fun toString(): String {
        // Both values are placed between quotes as given, without the escaping that ErrorReport
        // applies.
        return "{\"otp\":\"" + token + "\",\"playbackInfo\":\"" + playbackInfo + "\"}".toString()
    }
}
