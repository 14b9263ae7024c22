package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.StorageTask$$ExternalSyntheticLambda10;
import com.google.firebase.storage.StorageTask$$ExternalSyntheticLambda11;
import com.ralronia.aegis.core.network.a$$ExternalSyntheticLambda1;

import java.util.HashMap;

/**
 * Success listener with two modes chosen by arg$0. Mode 0 caches a freshly prepared integrity
 * provider; any other mode chains a storage continuation into a completion source.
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
        if (i != 0) {
            SuccessContinuation successContinuation = (SuccessContinuation) this.arg$1;
            TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.arg$2;
            StorageTask.ProvideError provideError = (StorageTask.ProvideError) obj;
            HashMap hashMap = StorageTask.ValidUserInitiatedStateChanges;
            Task then;
            try {
                then = successContinuation.then(provideError);
            } catch (RuntimeExecutionException e) {
                if (e.getCause() instanceof Exception) {
                    taskCompletionSource.setException((Exception) e.getCause());
                } else {
                    taskCompletionSource.setException(e);
                }
                return;
            } catch (Exception e2) {
                taskCompletionSource.setException(e2);
                return;
            }
            // The outcome of the continued task is mirrored into the completion source, and its
            // cancellation cancels the token source.
            then.addOnSuccessListener(new StorageTask$$ExternalSyntheticLambda10(0, taskCompletionSource));
            then.addOnFailureListener(new StorageTask$$ExternalSyntheticLambda11(0, taskCompletionSource));
            CancellationTokenSource cancellationTokenSource = (CancellationTokenSource) this.arg$3;
            then.addOnCanceledListener(() -> cancellationTokenSource.cancel());
        } else {
            IntegrityTokenManager integrityTokenManager = (IntegrityTokenManager) this.arg$1;
            Looper looper = (Looper) this.arg$2;
            OnSuccessListener onSuccessListener = (OnSuccessListener) this.arg$3;
            StandardIntegrityManager.StandardIntegrityTokenProvider standardIntegrityTokenProvider = (StandardIntegrityManager.StandardIntegrityTokenProvider) obj;
            // The provider is cached before anyone is notified, so a callback that requests again
            // reuses it.
            integrityTokenManager.tokenProvider = standardIntegrityTokenProvider;
            // Delivered on the requested looper when one is given, otherwise on the executor
            // thread running this listener.
            if (looper != null) {
                new Handler(looper).post(new a$$ExternalSyntheticLambda1(onSuccessListener, standardIntegrityTokenProvider, 25));
            } else {
                onSuccessListener.onSuccess(standardIntegrityTokenProvider);
            }
        }
    }
}
