package com.ralronia.aegis.cast.internal.volume

/**
 * Abstracts per target volume changes.
 */
internal abstract class VolumeController(val volumeListener: VolumeListener) {
    /**
     * Start listening to volume changes
     */
    abstract fun startListening()

    /**
     * Stop listening to volume changes
     */
    abstract fun stopListening()

    /**
     * Set volume to a particular target volume
     */
    abstract fun setVolume(volume: Int)

    /**
     * Values are steps in [0, maxValue], sent on startListening and on each change.
     */
    interface VolumeListener {
        fun onVolumeChanged(currentValue: Int, maxValue: Int)
    }
}
