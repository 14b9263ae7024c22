package com.ralronia.aegis.core.playback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.ErrorDescription;

/**
 * Callbacks from {@link LoadSpecPreparer}
 */

public interface PreparerCallback {

    /**
     * Callback method for when spec has been loaded
     * @param spec the loaded spec
     * @param tech the tech of the spec
     * @param analytics the analytics session instance
     * @param handlerTarget the target object which invoked the load
     */
    void onSpecLoaded(Object handlerTarget, LoadRequest.LoadArgs spec, StreamFormat tech,
                      @Nullable AnalyticsSession analytics);

    /**
     * Callback method for when an error has occurred
     * @param errorDescription the error
     * @param handlerTarget the target object which invoked the load
     */
    void onLoadError(Object handlerTarget, @NonNull ErrorDescription errorDescription);

    /**
     * Callback method for when the meta has been received
     * @param metaReceived the meta
     */
    void onRetryMeta(String metaReceived);
}
