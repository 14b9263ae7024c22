/*
 * Reacts to a dialog being shown in one of two ways, chosen by kind. For kind 0, with a
 * BottomSheetDialog target, it forces the sheet fully expanded. For any other kind, with an
 * OptionsBottomSheet target and a shown BottomSheetDialog, it narrows the sheet to 60% of the
 * screen width.
 */
package com.ralronia.aegis.core.messages

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheet

internal class DialogShowListener(
    private val target: Any,
    private val kind: Int
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        when(kind) {
            0 -> {
                val dialog = target as BottomSheetDialog
                // The !! throws if the dialog has no design_bottom_sheet view, whereas the other
                // branch simply skips in that case.
                val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            else -> {
                val fragment = target as OptionsBottomSheet
                // limit the sheet to 60% of the screen width
                val bottomSheet = (di as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    val layoutParams = bottomSheet.layoutParams
                    // Example: on a display 1080 px wide, the sheet becomes 648 px wide.
                    layoutParams.width = (fragment.resources.displayMetrics.widthPixels * 0.6).toInt()
                    // The params are assigned back so the view applies the changed width.
                    bottomSheet.layoutParams = layoutParams
                }
            }
        }
    }
}
