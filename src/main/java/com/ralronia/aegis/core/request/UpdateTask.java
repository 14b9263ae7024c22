/*
 * Runs its owner's sendUpdate under the owner's lock, then reposts itself on the owner's handler
 * five seconds later until the owner is closed.
 */
package com.ralronia.aegis.core.request;

import android.util.Log;

public final class UpdateTask implements Runnable {
    public final DefaultSessionHandler owner;

    public UpdateTask(DefaultSessionHandler defaultSessionHandler) {
        this.owner = defaultSessionHandler;
    }

    @Override
    public final void run() {
        try {
            synchronized (owner) {
                owner.sendUpdate();
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        } finally {
            // closed is checked after the update, so a close that happens during sendUpdate ends
            // the loop.
            if(!owner.closed) {
                owner.handler.postDelayed(this, 5 * 1000);
            }
        }
    }
}
