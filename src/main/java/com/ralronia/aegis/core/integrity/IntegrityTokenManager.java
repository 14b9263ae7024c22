/*
 * Process-wide holder that caches a Play Integrity token provider so it is prepared once and then
 * reused. requestTokenProvider posts a TokenRequestRunnable to the given looper, which reuses
 * tokenProvider or prepares a new one. TokenSuccessListener stores the new provider.
 * TokenFailureListener and clearTokenProvider reset it to null, so the next request prepares
 * again.
 */
package com.ralronia.aegis.core.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.StandardIntegrityManager;

public class IntegrityTokenManager {

    public static IntegrityTokenManager instance;

    public static IntegrityTokenManager getInstance(@NonNull Context context) {
        // Created lazily under the class lock. The context from the first call is kept, and
        // contexts from later calls are ignored.
        synchronized (IntegrityTokenManager.class) {
            if (instance == null) {
                instance = new IntegrityTokenManager(context);
            }
        }
        return instance;
    }

    public final Context context;
    public StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;

    public void requestTokenProvider(@Nullable Looper looper, long cloudProjectNumber, @NonNull OnSuccessListener<? super StandardIntegrityManager.StandardIntegrityTokenProvider> successListener, @NonNull OnFailureListener failureListener) {
        Handler handler = new Handler(looper);
        handler.post(new TokenRequestRunnable(this, cloudProjectNumber, looper, successListener, failureListener));
    }

    public void clearTokenProvider() {
        this.tokenProvider = null;
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so no second instance appears.
        throw new CloneNotSupportedException();
    }

    public IntegrityTokenManager(@NonNull Context context) {
        this.context = context;
    }
}
