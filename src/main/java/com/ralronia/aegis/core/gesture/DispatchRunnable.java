/*
 * Runs a deferred UI action chosen by classId on an untyped target. Only id 0 has a case: it casts
 * target to PlayerGestureDetector and hides its seek overlay and both labels. Any other id does
 * nothing.
 */
package com.ralronia.aegis.core.gesture;

import android.view.View;

import com.ralronia.aegis.core.manifest.Logger;

public final class DispatchRunnable implements Runnable {
    public final int classId;
    public Object target;

    @Override
    public final void run() {
        switch (classId) {
            case 0: {
                PlayerGestureDetector detector = (PlayerGestureDetector) target;
                // A failure while hiding is logged under the detector's tag instead of being
                // thrown on the posting handler's thread.
                try {
                    detector.gestureOverlay.setVisibility(View.GONE);
                    detector.rewindLabel.setVisibility(View.GONE);
                    detector.forwardLabel.setVisibility(View.GONE);
                }
                catch (Exception e) {
                    Logger.log("PlayerGestureDetector", e.getLocalizedMessage());
                }
                return;
            }
        }
    }

    public DispatchRunnable(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }
}
