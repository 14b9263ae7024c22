/*
 * Runs on the looper given to requestTokenProvider and delivers a StandardIntegrityTokenProvider
 * to the caller's success listener. It prepares a new provider only when none is cached.
 */
package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.network.ResultRunnable;

import java.util.concurrent.Executors;

/**
 * Runnable chosen by arg$0. Mode 0 prepares or reuses an integrity token provider.
 */
public final /* synthetic */ class TokenRequestRunnable implements Runnable {
    public final /* synthetic */ int arg$0;
    public final /* synthetic */ Object arg$1;
    public final /* synthetic */ long arg$2;
    public final /* synthetic */ Object arg$3;
    public final /* synthetic */ Object arg$4;
    public final /* synthetic */ Object arg$5;

    public /* synthetic */ TokenRequestRunnable(IntegrityTokenManager integrityTokenManager, long j, Looper looper, OnSuccessListener onSuccessListener, OnFailureListener onFailureListener) {
        // The only constructor fixes the mode at 0, so run always takes its first branch.
        this.arg$0 = 0;
        this.arg$1 = integrityTokenManager;
        this.arg$2 = j;
        this.arg$3 = looper;
        this.arg$4 = onSuccessListener;
        this.arg$5 = onFailureListener;
    }

    public final void run() {
        int i = this.arg$0;
        if (i == 0) {
            IntegrityTokenManager integrityTokenManager = (IntegrityTokenManager) this.arg$1;
            long j = this.arg$2;
            Looper looper = (Looper) this.arg$3;
            OnSuccessListener onSuccessListener = (OnSuccessListener) this.arg$4;
            OnFailureListener onFailureListener = (OnFailureListener) this.arg$5;
            // Read once, so the null check and the direct delivery use the same provider.
            StandardIntegrityManager.StandardIntegrityTokenProvider standardIntegrityTokenProvider = integrityTokenManager.tokenProvider;
            if (standardIntegrityTokenProvider == null) {
                // No cached provider, so one is prepared for the cloud project number. Each
                // listener runs on its own new single-thread executor. TokenSuccessListener caches
                // the provider before passing it on, and TokenFailureListener clears it.
                IntegrityManagerFactory.createStandard(integrityTokenManager.context).prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(j).build()).addOnSuccessListener(Executors.newSingleThreadExecutor(), new TokenSuccessListener(integrityTokenManager, looper, 0, onSuccessListener)).addOnFailureListener(Executors.newSingleThreadExecutor(), new TokenFailureListener(integrityTokenManager, looper, 0, onFailureListener));
            } else if (looper != null) {
                new Handler(looper).post(new ResultRunnable(integrityTokenManager, onSuccessListener, 24));
            } else {
                // Without a looper, the listener is called synchronously on the current thread.
                onSuccessListener.onSuccess(standardIntegrityTokenProvider);
            }
        }
    }
}
