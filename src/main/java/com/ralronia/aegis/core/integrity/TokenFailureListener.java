package com.ralronia.aegis.core.integrity;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.baseflow.geolocator.errors.ErrorCallback;
import com.baseflow.geolocator.errors.ErrorCodes;
import com.baseflow.geolocator.location.FusedLocationClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.ralronia.aegis.core.network.a$$ExternalSyntheticLambda1;

/**
 * Failure listener with two modes chosen by arg$0. Mode 0 clears the cached integrity provider and
 * forwards the error; any other mode handles location settings failures.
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
        if (i != 0) {
            FusedLocationClient fusedLocationClient = (FusedLocationClient) this.arg$1;
            ErrorCallback errorCallback = (ErrorCallback) this.arg$3;
            // Status 8502 still requests position updates. Any other status reports that location
            // services are disabled.
            if (!(exc instanceof ResolvableApiException)) {
                if (((ApiException) exc).getStatusCode() != 8502) {
                    errorCallback.onError(ErrorCodes.locationServicesDisabled);
                } else {
                    fusedLocationClient.requestPositionUpdates(fusedLocationClient.locationOptions);
                }
            } else {
                Activity activity = (Activity) this.arg$2;
                // Resolution needs an activity; without one the error is reported instead.
                if (activity == null) {
                    errorCallback.onError(ErrorCodes.locationServicesDisabled);
                } else {
                    ResolvableApiException resolvableApiException = (ResolvableApiException) exc;
                    // Only status 6 starts the resolution, under the client's activity request
                    // code. If sending the intent fails, the same error is reported.
                    if (resolvableApiException.getStatusCode() == 6) {
                        try {
                            resolvableApiException.startResolutionForResult(activity, fusedLocationClient.activityRequestCode);
                        } catch (IntentSender.SendIntentException sendIntentException) {
                            errorCallback.onError(ErrorCodes.locationServicesDisabled);
                        }
                    } else {
                        errorCallback.onError(ErrorCodes.locationServicesDisabled);
                    }
                }
            }
        } else {
            ((IntegrityTokenManager) this.arg$1).tokenProvider = null;
            // The provider is dropped before the error is forwarded, so the next request prepares
            // a new one. The error goes to the looper when one is given, otherwise straight to the
            // listener.
            Looper looper = (Looper) this.arg$2;
            OnFailureListener onFailureListener = (OnFailureListener) this.arg$3;
            if (looper != null) {
                new Handler(looper).post(new a$$ExternalSyntheticLambda1(26, exc, onFailureListener));
            } else {
                onFailureListener.onFailure(exc);
            }
        }
    }
}
