package com.ralronia.aegis.ui.view.internal

/**
 * Runnable posted by PlayerControlView: type 0 requests fresh init params from the
 * params generator and posts them back to the view, any other type hides the controls.
 */
internal class PlayerControlViewRunnable(
    private val view: VdoPlayerBaseControlView,
    private val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                // Type 0 requires paramsGenerator to be set. When it has no new params, the run
                // ends without posting anything.
                val paramsGenerator = view.paramsGenerator!!
                val vdoInitParams = paramsGenerator.newVdoInitParams ?: return
                view.post(VdoPlayerBaseControlView.ParamsUpdateTask(view, vdoInitParams))
            }
            else -> {
                view.hide()
            }
        }
    }
}
