/*
 * Button listener that dismisses its dialog, whichever button was pressed.
 */
package com.ralronia.aegis.core.messages

import android.content.DialogInterface

internal class DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
