/*
 * Reads and sets the device's music-stream volume in AudioManager's own step range and reports
 * changes to the VolumeListener. startListening sends the current level at once and then registers
 * a settings observer, and stopListening must be called to unregister it.
 */
package com.ralronia.aegis.cast.internal.volume

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

internal class LocalVolumeController(
        private val context: Context,
        volumeListener: VolumeListener
) : VolumeController(volumeListener) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val volumeObserver = object: ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            volumeListener.onVolumeChanged(currentVolume, maxVolume)
        }
    }

    /**
     * The volume is in device steps from 0 to maxVolume, and FLAG_PLAY_SOUND plays the feedback
     * tone.
     */
    override fun setVolume(volume: Int) {
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND
        )
    }

    override fun startListening() {
        volumeListener.onVolumeChanged(currentVolume, maxVolume)
        // Observing Settings.System with descendants means any system setting change, not only
        // volume, fires onChange, which simply rereads the stream level.
        context.applicationContext.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true, volumeObserver
        )
    }

    override fun stopListening() {
        context.applicationContext.contentResolver.unregisterContentObserver(volumeObserver)
    }

    val maxVolume: Int
        get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    val currentVolume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
}
