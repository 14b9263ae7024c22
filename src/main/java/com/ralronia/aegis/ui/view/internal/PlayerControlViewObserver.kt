/*
 * Applies one kind of update per instance, chosen by type. Type 0 treats the value as a clipping
 * on/off flag for a control view, type 1 as a View visibility for its control panel, and any other
 * type as a cast-enabled flag for a fragment. Both the value and view are cast according to type,
 * so the type and view passed to the constructor must agree.
 */
package com.ralronia.aegis.ui.view.internal

import android.graphics.Color
import android.view.View
import androidx.lifecycle.Observer
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment

/**
 * Internal observer implementation for reactive UI updates.
 * This handles LiveData updates for control state and applies dynamic changes to the UI.
 */
internal class PlayerControlViewObserver(
    private val view: Any,
    private val type: Int
) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        when (type) {
            0 -> {
                val isClipping = t as Boolean
                val controlView = view as VdoPlayerBaseControlView
                // Clipping on applies the stored range and does nothing if none is stored;
                // clipping off applies an all-zero range.
                if (isClipping) {
                    val range = controlView.clippingRange.value
                    if (range != null) {
                        controlView.applyClippingRange(range)
                    }
                } else {
                    controlView.applyClippingRange(intArrayOf(0, 0, 0, 0))
                }
            }
            1 -> {
                val visibility = t as Int
                val controlView = view as VdoPlayerBaseControlView
                // The parent's background color depends on whether the panel is visible.
                // visibilityListener is told only after the panel's own visibility is set.
                if (visibility == View.VISIBLE) {
                    controlView.controlPanelParent.setBackgroundColor(Color.parseColor("#88000000"))
                } else {
                    controlView.controlPanelParent.setBackgroundColor(Color.parseColor("#00000000"))
                }
                controlView.controlPanel.visibility = visibility
                controlView.visibilityListener?.onVisibilityChanged(visibility)
            }
            else -> {
                val castEnabled = t as Boolean
                val fragment = view as VdoPlayerUIFragment
                fragment.controlView.setCastVisibility(castEnabled)
            }
        }
    }
}
