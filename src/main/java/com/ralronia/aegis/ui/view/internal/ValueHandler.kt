package com.ralronia.aegis.ui.view.internal

import com.ralronia.aegis.core.request.AnalyticsSession

/**
 * Single-argument callback used by PlayerControlView: type 0 stores the received
 * [AnalyticsSession] on the view, any other type seeks the texture view's player
 * to the received position.
 */
internal class ValueHandler(
    private val view: VdoPlayerBaseControlView,
    private val type: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (type) {
            0 -> {
                // A null value is accepted and clears the stored session.
                view.analyticsSession = value as AnalyticsSession?
            }
            else -> {
                val position = (value as Number).toLong()
                // Any Number is accepted. Nothing happens if textureView or its player is null.
                view.textureView?.player?.seekTo(position)
            }
        }
    }
}
