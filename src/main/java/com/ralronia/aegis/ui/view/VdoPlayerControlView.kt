/*
 * Exposes VdoPlayerBaseControlView under a public name. The constructor forces the nullable
 * context to non-null, and the generator setter only hands its argument to the base class.
 */
package com.ralronia.aegis.ui.view

import android.content.Context
import android.util.AttributeSet
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView

/** @suppress */
class VdoPlayerControlView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : VdoPlayerBaseControlView(context!!, attrs, defStyle) {

    override fun setVdoParamsGenerator(vdoParamsGenerator: VdoPlayerBaseControlView.VdoParamsGenerator?) {
        super.setVdoParamsGenerator(vdoParamsGenerator)
    }

}
