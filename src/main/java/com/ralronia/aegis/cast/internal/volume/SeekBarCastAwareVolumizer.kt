/*
 * Binds a SeekBar to whichever volume applies: the Cast session's volume while a session is
 * active, and otherwise the local music stream. It swaps between CastVolumeController and
 * LocalVolumeController when a session starts or ends. It mirrors each controller's reported level
 * into the bar and writes user drags back through the active controller. onStart rebuilds the
 * controller and attaches all listeners, and onStop detaches them, so the object must be
 * registered as a lifecycle observer to act at all.
 */
package com.ralronia.aegis.cast.internal.volume

import android.content.Context
import android.widget.SeekBar
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager

internal class SeekBarCastAwareVolumizer(
        private val context: Context,
        private val castSessionManager: SessionManager,
        private val seekBar: SeekBar
) : CastSessionCallbacks, SeekBar.OnSeekBarChangeListener, VolumeController.VolumeListener,
        DefaultLifecycleObserver {
    private var volumeController: VolumeController

    init {
        // saved state is disabled for the seek bar
        seekBar.isSaveEnabled = false
        // initial volume controller based on current cast state
        volumeController = if (castSessionManager.currentCastSession != null) {
            // This controller is never started here; onStart builds a fresh one and starts that
            // instead.
            CastVolumeController(castSessionManager.currentCastSession!!, this)
        } else {
            LocalVolumeController(context, this)
        }
    }

    override fun onCastSessionStarted(castSession: CastSession, sessionId: String) {
        val castVolumeController = CastVolumeController(castSession, this)
        // The old controller is stopped before the swap so its callbacks stop updating the bar.
        // The new controller then reports its level at once.
        volumeController.stopListening()
        volumeController = castVolumeController
        castVolumeController.startListening()
    }

    override fun onVolumeChanged(currentValue: Int, maxValue: Int) {
        // The change listener is detached while max and progress are set, so these programmatic
        // updates do not call setVolume and echo the value back to the target.
        seekBar.setOnSeekBarChangeListener(null)
        seekBar.max = maxValue
        seekBar.progress = currentValue
        seekBar.setOnSeekBarChangeListener(this)
    }

    override fun onCastSessionEnded(castSession: CastSession, error: Int) {
        val localVolumeController = LocalVolumeController(context, this)
        volumeController.stopListening()
        volumeController = localVolumeController
        localVolumeController.startListening()
    }

    /**
     * fromUser is ignored here; only updates made while the listener is detached avoid calling
     * setVolume.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        volumeController.setVolume(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) { }

    override fun onStopTrackingTouch(seekBar: SeekBar) { }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // A session may have started or ended while stopped, unseen, so the controller follows the
        // current one again.
        val castSession = castSessionManager.currentCastSession
        volumeController = if (castSession != null) CastVolumeController(castSession, this) else LocalVolumeController(context, this)
        volumeController.startListening()
        seekBar.setOnSeekBarChangeListener(this)
        castSessionManager.addSessionManagerListener(this, CastSession::class.java)
    }

    /**
     * This reverses onStart in full, so no observer or session listener outlives the stopped
     * owner.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        volumeController.stopListening()
        seekBar.setOnSeekBarChangeListener(null)
        castSessionManager.removeSessionManagerListener(this, CastSession::class.java)
    }
}
