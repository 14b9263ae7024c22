/*
 * Receives the provider from a successful preparation, caches it in IntegrityTokenManager and
 * passes it to the caller's listener. Modes other than 0 do nothing.
 */
package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.network.ResultRunnable;

/**
 * Success listener with its mode chosen by arg$0. Mode 0 caches a freshly prepared integrity
 * provider.
 */
public final /* synthetic */ class TokenSuccessListener implements OnSuccessListener {
    public final /* synthetic */ int arg$0;
    public final /* synthetic */ Object arg$1;
    public final /* synthetic */ Object arg$2;
    public final /* synthetic */ Object arg$3;

    public /* synthetic */ TokenSuccessListener(Object obj, Object obj2, int i, Object obj3) {
        this.arg$0 = i;
        this.arg$1 = obj;
        this.arg$2 = obj2;
        this.arg$3 = obj3;
    }

    public final void onSuccess(Object obj) {
        int i = this.arg$0;
        if (i == 0) {
            IntegrityTokenManager integrityTokenManager = (IntegrityTokenManager) this.arg$1;
            Looper looper = (Looper) this.arg$2;
            OnSuccessListener onSuccessListener = (OnSuccessListener) this.arg$3;
            StandardIntegrityManager.StandardIntegrityTokenProvider standardIntegrityTokenProvider = (StandardIntegrityManager.StandardIntegrityTokenProvider) obj;
            // Cached before delivery, so any request started after this point reuses this provider
            // instead of preparing another.
            integrityTokenManager.tokenProvider = standardIntegrityTokenProvider;
            // With a looper, delivery happens on that looper's thread through a ResultRunnable.
            // Otherwise the listener is called directly on the executor thread running this
            // callback.
            if (looper != null) {
                new Handler(looper).post(new ResultRunnable(onSuccessListener, standardIntegrityTokenProvider, 25));
            } else {
                onSuccessListener.onSuccess(standardIntegrityTokenProvider);
            }
        }
    }
}
