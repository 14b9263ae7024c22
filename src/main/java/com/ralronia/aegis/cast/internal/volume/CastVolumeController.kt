package com.ralronia.aegis.cast.internal.volume

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.framework.CastSession

internal class CastVolumeController(
        private val session: CastSession,
        volumeListener: VolumeListener
) : VolumeController(volumeListener) {

    /**
     * Cast SDK uses setVolume(double value) method for controlling volume.
     * We scale [0, maxVolume] -> [0.0, 1.0] linearly.
     */
    private val volumeStep = 0.05

    /** Number of volume steps */
    val maxVolume = 20

    /** listener to get Cast volume change callbacks */
    private val castListener = object : Cast.Listener() {
        override fun onVolumeChanged() {
            volumeListener.onVolumeChanged(currentVolume, maxVolume)
        }
    }

    override fun setVolume(volume: Int) {
        // Example: step 10 sends 0.5 to the receiver.
        session.volume = volumeStep * volume
    }

    override fun startListening() {
        // start with current volume
        volumeListener.onVolumeChanged(currentVolume, maxVolume)
        // Current volume is pushed first so the bar is right before any callback.
        session.addCastListener(castListener)
    }

    override fun stopListening() {
        session.removeCastListener(castListener)
    }

    /**
     * toInt truncates, so receiver volume 0.57 reads as step 11.
     */
    val currentVolume: Int
        // scale [0.0, 1.0] -> [0, maxVolume] linearly
        get() = (session.volume / volumeStep).toInt()
}
