package com.ralronia.aegis.core.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.network.a$$ExternalSyntheticLambda1;

import io.flutter.embedding.android.KeyEmbedderResponder$$ExternalSyntheticLambda1;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugins.firebase.messaging.ContextHolder;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundExecutor;

import java.util.concurrent.Executors;

/**
 * Runnable with two unrelated behaviours chosen by arg$0. Mode 0 prepares or reuses an integrity
 * token provider; mode 1 starts Flutter loader initialization for background messaging.
 */
public final /* synthetic */ class TokenRequestRunnable implements Runnable {
    public final /* synthetic */ int arg$0;
    public final /* synthetic */ Object arg$1;
    public final /* synthetic */ long arg$2;
    public final /* synthetic */ Object arg$3;
    public final /* synthetic */ Object arg$4;
    public final /* synthetic */ Object arg$5;

    /**
     * Mode 0 stores the manager, the cloud project number, the callback looper and both listeners.
     */
    public /* synthetic */ TokenRequestRunnable(IntegrityTokenManager integrityTokenManager, long j, Looper looper, OnSuccessListener onSuccessListener, OnFailureListener onFailureListener) {
        this.arg$0 = 0;
        this.arg$1 = integrityTokenManager;
        this.arg$2 = j;
        this.arg$3 = looper;
        this.arg$4 = onSuccessListener;
        this.arg$5 = onFailureListener;
    }

    /**
     * Mode 1 puts its long into arg$2, the slot that holds the project number in mode 0.
     */
    public /* synthetic */ TokenRequestRunnable(FlutterFirebaseMessagingBackgroundExecutor flutterFirebaseMessagingBackgroundExecutor, FlutterLoader flutterLoader, Handler handler, FlutterShellArgs flutterShellArgs, long j) {
        this.arg$0 = 1;
        this.arg$1 = flutterFirebaseMessagingBackgroundExecutor;
        this.arg$3 = flutterLoader;
        this.arg$4 = handler;
        this.arg$5 = flutterShellArgs;
        this.arg$2 = j;
    }

    public final void run() {
        int i = this.arg$0;
        if (i == 0) {
            IntegrityTokenManager integrityTokenManager = (IntegrityTokenManager) this.arg$1;
            long j = this.arg$2;
            Looper looper = (Looper) this.arg$3;
            OnSuccessListener onSuccessListener = (OnSuccessListener) this.arg$4;
            OnFailureListener onFailureListener = (OnFailureListener) this.arg$5;
            StandardIntegrityManager.StandardIntegrityTokenProvider standardIntegrityTokenProvider = integrityTokenManager.tokenProvider;
            // With no cached provider, one is prepared for the cloud project number. Its result
            // arrives on a new single-thread executor, where the listeners cache the provider or
            // clear it.
            if (standardIntegrityTokenProvider == null) {
                IntegrityManagerFactory.createStandard(integrityTokenManager.context).prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(j).build()).addOnSuccessListener(Executors.newSingleThreadExecutor(), new TokenSuccessListener(integrityTokenManager, looper, 0, onSuccessListener)).addOnFailureListener(Executors.newSingleThreadExecutor(), new TokenFailureListener(integrityTokenManager, looper, 0, onFailureListener));
            } else if (looper != null) {
                // With a cached provider, the result is delivered on the caller's looper when one
                // is given.
                new Handler(looper).post(new a$$ExternalSyntheticLambda1(integrityTokenManager, onSuccessListener, 24));
            } else {
                // With no looper, the callback runs synchronously on this thread.
                onSuccessListener.onSuccess(standardIntegrityTokenProvider);
            }
        } else {
            FlutterFirebaseMessagingBackgroundExecutor executor = (FlutterFirebaseMessagingBackgroundExecutor) this.arg$1;
            Context applicationContext = ContextHolder.getApplicationContext();
            FlutterLoader flutterLoader = (FlutterLoader) this.arg$3;
            // Initialization must start before the asynchronous completion wait. The completion
            // callback runs on the handler in arg$4 with the shell args and the long.
            flutterLoader.startInitialization(applicationContext);
            Context initContext = ContextHolder.getApplicationContext();
            KeyEmbedderResponder$$ExternalSyntheticLambda1 onComplete = new KeyEmbedderResponder$$ExternalSyntheticLambda1(executor, flutterLoader, (FlutterShellArgs) this.arg$5, this.arg$2);
            flutterLoader.ensureInitializationCompleteAsync(initContext, null, (Handler) this.arg$4, onComplete);
        }
    }
}
