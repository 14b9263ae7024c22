/*
 * Forwards a failed Play Integrity task to the IntegrityHelper's handler thread. The exception
 * goes as message 4 when arg$0 is 0 and as message 2 otherwise; handleMessage treats both the same
 * way.
 */
package com.ralronia.aegis.core.integrity;

import com.google.android.gms.tasks.OnFailureListener;

public final /* synthetic */ class IntegrityHelperFailureListener implements OnFailureListener {
    public final /* synthetic */ int arg$0;
    public final /* synthetic */ Object arg$1;

    public /* synthetic */ IntegrityHelperFailureListener(IntegrityHelper integrityHelper, int i) {
        this.arg$0 = i;
        this.arg$1 = integrityHelper;
    }

    public final void onFailure(Exception exc) {
        int i = this.arg$0;
        if (i == 0) {
            ((IntegrityHelper) this.arg$1).handler.obtainMessage(4, exc).sendToTarget();
        } else {
            ((IntegrityHelper) this.arg$1).handler.obtainMessage(2, exc).sendToTarget();
        }
    }
}
