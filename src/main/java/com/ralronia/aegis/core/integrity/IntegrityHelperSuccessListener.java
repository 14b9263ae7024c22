/*
 * Moves a successful Play Integrity task result onto the IntegrityHelper's handler thread. When
 * arg$0 is 0 the result is a token, sent as its string in message 3. Otherwise it is a token
 * provider, sent as message 1, which makes handleMessage request a token with it.
 */
package com.ralronia.aegis.core.integrity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.StandardIntegrityManager;

public final /* synthetic */ class IntegrityHelperSuccessListener implements OnSuccessListener {
    public final /* synthetic */ int arg$0;
    public final /* synthetic */ Object arg$1;

    public /* synthetic */ IntegrityHelperSuccessListener(IntegrityHelper integrityHelper, int i) {
        this.arg$0 = i;
        this.arg$1 = integrityHelper;
    }

    public final void onSuccess(Object obj) {
        int i = this.arg$0;
        if (i == 0) {
            ((IntegrityHelper) this.arg$1).handler.obtainMessage(3, ((StandardIntegrityManager.StandardIntegrityToken) obj).token()).sendToTarget();
        } else {
            StandardIntegrityManager.StandardIntegrityTokenProvider provider = (StandardIntegrityManager.StandardIntegrityTokenProvider) obj;
            IntegrityHelper integrityHelper = (IntegrityHelper) this.arg$1;
            integrityHelper.handler.obtainMessage(1, provider).sendToTarget();
        }
    }
}
