/*
 * Routes a View click to one UI action chosen by the integer kind given at construction, casting
 * the stored target to the type that kind expects, so a target of another type throws
 * ClassCastException on click. Kinds 0, 1 and 3 dismiss a bottom sheet, media route chooser or
 * date picker. Kind 2 forwards the click to the terms screen's close handler, and kind 4 opens
 * download options for a player fragment. Any other kind invokes "onPressed" on a pay button's
 * method channel.
 */
package com.ralronia.aegis.core.messages

import android.view.View
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.lanmevia.payment.view.activity.TermsConditionActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.datepicker.MaterialDatePicker
import com.ralronia.aegis.core.gesture.OptionSelectorDialog
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment
import io.flutter.plugins.pay_android.view.PayButtonView

internal class ClickActionListener(
    private val target: Any,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when(kind) {
            0 -> {
                (target as BottomSheetDialog).dismiss()
            }
            1 -> {
                (target as MediaRouteChooserDialog).dismiss()
            }
            2 -> TermsConditionActivity.onCloseClick(
                target as TermsConditionActivity, v
            )
            3 -> {
                (target as MaterialDatePicker<*>).dismiss()
            }
            4 -> showDownloadOptions()
            else -> {
                (target as PayButtonView).methodChannel.invokeMethod("onPressed", null)
            }
        }
    }

    /**
     * Marks the fragment as saving offline before showing the dialog, then shows an
     * OptionSelectorDialog built from the fragment's otp, playback info, player id and listeners
     * on its child fragment manager.
     */
    private fun showDownloadOptions() {
        val otp = (target as VdoPlayerUIFragment).otp
        // After the cast on the line above, target is smart-cast to VdoPlayerUIFragment, so these
        // reads need no further cast.
        val pi = target.playbackInfo
        val customPlayerId = target.customPlayerId
        target.savingOffline = true
        val offlineListenerV2 = target.offlineListenerV2
        val offlineListener = target.offlineListener
        val downloadOptionsListener = target.downloadOptionsListener
        val dialog = OptionSelectorDialog(
            otp,
            pi,
            customPlayerId,
            downloadOptionsListener,
            offlineListenerV2,
            offlineListener
        )
        dialog.show(target.childFragmentManager, OptionSelectorDialog::class.java.name)
    }

}
