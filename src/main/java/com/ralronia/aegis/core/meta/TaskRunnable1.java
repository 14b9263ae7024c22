package com.ralronia.aegis.core.meta;

import android.content.IntentSender;

import androidx.activity.ComponentActivity$activityResultRegistry$1;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.profileinstaller.DeviceProfileWriter;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.AggregateFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Futures$InCompletionOrderState;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.firestore.remote.AbstractStream;
import com.google.firebase.firestore.remote.AbstractStream$StreamObserver;
import com.google.firebase.firestore.util.Logger;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class TaskRunnable1 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final int f$1;
    public final Object f$2;

    /**
     * Both constructors fill the same fields and differ only in argument order, (Object, int,
     * Object) versus (Object, Object, int). The last argument is always the selector.
     */
    public TaskRunnable1(Object obj, int i, Object obj2, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
        this.f$2 = obj2;
    }

    public TaskRunnable1(Object obj, Object obj2, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$2 = obj2;
        this.f$1 = i;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) this.f$0;
                int i = this.f$1;
                String str = (String) this.f$2;
                // The listener is read under the loader's lock so it cannot change mid-call. A
                // null listener drops the event. The string passed here is the request URL.
                synchronized (httpDataLoader) {
                    HttpDataLoader.ResponseListener responseListener = httpDataLoader.listener;
                    if (responseListener != null) {
                        responseListener.onError(httpDataLoader.tag, i, str);
                    }
                }
                return;
            case 1:
                ActivityResultContract.SynchronousResult synchronousResult = (ActivityResultContract.SynchronousResult) this.f$2;
                ComponentActivity$activityResultRegistry$1.$r8$lambda$Gga0ztmPNYcZ2Poj0VEtDPu4ouA((ComponentActivity$activityResultRegistry$1) this.f$0, this.f$1, synchronousResult);
                return;
            case 2:
                IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) this.f$2;
                ComponentActivity$activityResultRegistry$1.$r8$lambda$GPRYQhThGKvRdyPr7x_fDY1xENA((ComponentActivity$activityResultRegistry$1) this.f$0, this.f$1, sendIntentException);
                return;
            case 3:
                ListenerSet.$r8$lambda$Maws_DUsVhcg5uFQgolq5mcQJiM((CopyOnWriteArraySet) this.f$0, this.f$1, (ListenerSet.Event) this.f$2);
                return;
            case 4:
                DrmSessionEventListener.EventDispatcher.$r8$lambda$V33q3rpm5yjM_PkMti81oPYAbEI((DrmSessionEventListener.EventDispatcher) this.f$0, (DrmSessionEventListener) this.f$2, this.f$1);
                return;
            case 5:
                DeviceProfileWriter.$r8$lambda$jpYdnt3YIQ9nqhGCBG7jxxjpuLE((DeviceProfileWriter) this.f$0, this.f$1, this.f$2);
                return;
            case 6:
                Future future = (ListenableFuture) this.f$2;
                int i2 = this.f$1;
                AggregateFuture aggregateFuture = (AggregateFuture) this.f$0;
                try {
                    // A cancelled input cancels the whole aggregate without interrupting. An
                    // ExecutionException is unwrapped to its cause before handling.
                    if (future.isCancelled()) {
                        aggregateFuture.futures = null;
                        aggregateFuture.cancel(false);
                    } else {
                        try {
                            aggregateFuture.collectOneValue(i2, Futures.getDone(future));
                        } catch (ExecutionException e) {
                            aggregateFuture.handleException(e.getCause());
                        } catch (Throwable th) {
                            aggregateFuture.handleException(th);
                        }
                    }
                } finally {
                    // Runs on every path, so the remaining count reaches zero even when collecting
                    // a value throws.
                    aggregateFuture.decrementCountAndMaybeComplete(null);
                }
                return;
            case 7:
                Futures$InCompletionOrderState futures$InCompletionOrderState = (Futures$InCompletionOrderState) this.f$0;
                ImmutableList immutableList = (ImmutableList) this.f$2;
                int i3 = this.f$1;
                ListenableFuture listenableFuture = futures$InCompletionOrderState.inputFutures[i3];
                Objects.requireNonNull(listenableFuture);
                // The slot is cleared so the input is not held after it has been handed on.
                futures$InCompletionOrderState.inputFutures[i3] = null;
                // Hands the completed input to the first output from delegateIndex that accepts
                // it. If none does, delegateIndex moves to the end so later completions skip the
                // scan.
                for (int i4 = futures$InCompletionOrderState.delegateIndex; i4 < immutableList.size(); i4++) {
                    if (((AbstractFuture) immutableList.get(i4)).setFuture(listenableFuture)) {
                        futures$InCompletionOrderState.recordCompletion();
                        futures$InCompletionOrderState.delegateIndex = i4 + 1;
                        return;
                    }
                }
                futures$InCompletionOrderState.delegateIndex = immutableList.size();
                return;
            default:
                AbstractStream$StreamObserver abstractStream$StreamObserver = (AbstractStream$StreamObserver) this.f$0;
                boolean isDebugEnabled = Logger.isDebugEnabled();
                int i5 = this.f$1;
                Object obj = this.f$2;
                AbstractStream abstractStream = abstractStream$StreamObserver.this$0;
                if (isDebugEnabled) {
                    Logger.debug(abstractStream.getClass().getSimpleName(), "(%x) Stream received (%s): %s", System.identityHashCode(abstractStream), i5, obj);
                }
                // A value of 1 marks the first message of the stream. Every other value goes to
                // onNext.
                if (i5 == 1) {
                    abstractStream.onFirst(obj);
                    return;
                } else {
                    abstractStream.onNext(obj);
                    return;
                }
        }
    }
}
