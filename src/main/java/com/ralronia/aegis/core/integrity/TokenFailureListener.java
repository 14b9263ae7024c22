/*
 * Handles a failed provider preparation started by TokenRequestRunnable; modes other than 0 do
 * nothing.
 */
package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.ralronia.aegis.core.network.ResultRunnable;

/**
 * Failure listener with its mode chosen by arg$0. Mode 0 clears the cached integrity provider and
 * forwards the error.
 */
public final /* synthetic */ class TokenFailureListener implements OnFailureListener {
    public final /* synthetic */ int arg$0;
    public final /* synthetic */ Object arg$1;
    public final /* synthetic */ Object arg$2;
    public final /* synthetic */ Object arg$3;

    public /* synthetic */ TokenFailureListener(Object obj, Object obj2, int i, Object obj3) {
        this.arg$0 = i;
        this.arg$1 = obj;
        this.arg$2 = obj2;
        this.arg$3 = obj3;
    }

    public final void onFailure(Exception exc) {
        int i = this.arg$0;
        if (i == 0) {
            ((IntegrityTokenManager) this.arg$1).tokenProvider = null;
            Looper looper = (Looper) this.arg$2;
            OnFailureListener onFailureListener = (OnFailureListener) this.arg$3;
            // With a looper, the failure is posted to that looper's thread through a
            // ResultRunnable. Without one, the listener is called directly on the executor thread
            // running this callback.
            if (looper != null) {
                new Handler(looper).post(new ResultRunnable(26, exc, onFailureListener));
            } else {
                onFailureListener.onFailure(exc);
            }
        }
    }
}
