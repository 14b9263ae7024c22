/*
 * Frame layout that fills itself with a SurfaceView marked secure and exposes its holder. Callers
 * attach surface callbacks through setSurfCallback and receive init and shutter notifications
 * through an optional ShutterCallback, which notifyInit and notifyShutter forward only when one is
 * set.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.ralronia.aegis.player.VdoInitParams;

/**
 * Layout which contains a secure SurfaceView.
 */
public final class SecureSurfaceLayout extends FrameLayout {

    public void setShutterCallback(ShutterCallback shutterCallback) {
        this.shutterCallback = shutterCallback;
    }

    public ShutterCallback shutterCallback;

    public SecureSurfaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecureSurfaceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Green is applied only when the XML attributes or style gave no background.
        if (getBackground() == null) {
            setBackgroundColor(Color.GREEN);
        }

        surfaceView = new SurfaceView(context);
        // Marked secure before addView, so the flag is set before the view is attached to a
        // window.
        surfaceView.setSecure(true);

        LayoutParams surfLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(surfaceView, surfLP);

        // Taken once here, so every callback added later goes to this one surface.
        surfaceHolder = surfaceView.getHolder();
    }

    public SurfaceView surfaceView;
    public final SurfaceHolder surfaceHolder;

    /**
     * A null callback is ignored; callbacks accumulate, since each call adds one without removing
     * earlier ones.
     */
    public void setSurfCallback(SurfaceHolder.Callback surfCallback) {
        if (surfCallback != null) {
            surfaceHolder.addCallback(surfCallback);
        }
    }

    public void notifyInit(VdoInitParams vdoInitParams) {
        if (shutterCallback != null)
            shutterCallback.onInit(vdoInitParams);
    }

    public void notifyShutter() {
        if (shutterCallback != null)
            shutterCallback.onShutter();
    }

    /**
     * Receiver for the two notifications forwarded by notifyInit and notifyShutter.
     */
    public interface ShutterCallback
    {
        void onInit(VdoInitParams init);
        void onShutter();
    }
}
