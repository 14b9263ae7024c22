package com.ralronia.aegis.ui.view.internal

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.SearchView

/**
 * Dialog show listener that applies a layout direction to the shown dialog's window
 * and to its search view.
 */
internal class PlayerControlViewShowListener(
    private val view: KeyEvent.Callback,
    private val searchView: SearchView,
    private val type: Int
) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        when (type) {
            0 -> {
                // Type 0 takes the window from the control view's own dialog rather than the
                // argument, and that window must be non-null.
                val controlView = view as VdoPlayerBaseControlView
                val window = controlView.dialog?.window
                window!!.decorView.layoutDirection = controlView.layoutDirection
                searchView.layoutDirection = controlView.layoutDirection
            }
            else -> {
                // For other types the view itself is the AlertDialog whose window follows the locale's
                // direction.
                val window = (view as AlertDialog).window
                window!!.decorView.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
                searchView.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
            }
        }
    }
}
