/*
 * Polls whether USB debugging is on and calls the listener each time it finds it on. The checks
 * run on the main thread. startMonitoring stores the listener and posts the first check after 3000
 * ms. run checks, notifies and posts itself again. stopMonitoring clears the listener and removes
 * pending posts. run reposts only while a listener is set, so clearing it also ends the chain.
 * showWarningDialog is a separate static helper that shows the user-facing message.
 */
package com.ralronia.aegis.core.adb;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralronia.aegis.media.ErrorDescription;

import java.util.Random;

public final class AdbMonitor implements Runnable {

    public final Context context;
    public final Handler handler;
    public AdbListener listener;

    /**
     * Base delay and step size in milliseconds, plus the largest number of steps that run may add.
     */
    private static final long delay = 3000, random0 = 1000, randomx = 3;
    public final Random random;

    // around every 3-6 second the state will be observed
    public void startMonitoring(@NonNull AdbListener listener) {
        this.listener = listener;
        handler.postDelayed(this, delay);
    }

    public void stopMonitoring() {
        this.listener = null;
        handler.removeCallbacks(this);
    }

    public AdbMonitor(@NonNull Context context) {
        this.context = context;
        // The main looper makes every check and listener callback run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.random = new Random();
    }

    @Override
    public void run() {
        if (AdbState.isAdbEnabled(context)) {
            if (listener != null) {
                listener.onAdbEnabled();
            }
        }
        if (listener != null) {
            // nextInt(4) yields 0 to 3, so nextDelay is 3000 + 1000 × n: 3000, 4000, 5000 or 6000
            // ms.
            long random0to4 = random.nextInt((int) randomx + 1);
            long nextDelay = delay + random0 * random0to4;
            handler.postDelayed(this, nextDelay);
        }
    }

    /**
     * Tells the user why playback stopped: the 1202 message with the way to turn USB debugging off.
     */
    public static void showWarningDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("USB debugging enabled")
                .setMessage(new ErrorDescription(1202, "adb debugging enabled", -1).getDisplayErrorMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public interface AdbListener {
        void onAdbEnabled();
    }
}
