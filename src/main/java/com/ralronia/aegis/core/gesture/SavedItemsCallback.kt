package com.ralronia.aegis.core.gesture

import com.ralronia.aegis.offline.VdoDownloadManager
import com.ralronia.aegis.ui.view.internal.PlaybackListener

/**
 * Query callbacks for the control view: whether any saved video exists decides if the
 * "clear offline videos" entry is offered in the more menu.
 */
internal object SavedItemsCallback {

    @JvmStatic
    fun forVideos(listener: PlaybackListener): VdoDownloadManager.QueryResultListener =
        VdoDownloadManager.QueryResultListener { statuses ->
            listener.view.clearOfflineEnabled = statuses.isNotEmpty()
        }
}
