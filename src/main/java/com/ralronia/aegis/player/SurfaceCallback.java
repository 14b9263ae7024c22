package com.ralronia.aegis.player;

import android.util.Log;
import android.view.SurfaceHolder;

import androidx.media3.exoplayer.ExoPlayer;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.Size;
import com.ralronia.aegis.core.manifest.Logger2;

import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

// Shared surface callback: 0 player view, 1 camera preview, 2 Flutter surface view, otherwise an ExoPlayer
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final int kind;
    public final Object target;

    private final void surfaceChangedStub(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    private final void surfaceCreatedStub(SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Object obj = this.target;
        switch (this.kind) {
            // The player view only logs size changes.
            case 0:
                Logger2.info("VdoPlayerView", "surfChanged: " + format + ", " + width + " x " + height);
                return;
            case 1:
                // A null holder is logged and the last known size is kept.
                if (surfaceHolder == null) {
                    Log.e("CameraPreview", "*** WARNING *** surfaceChanged() gave us a null surface!");
                    return;
                } else {
                    Size size = new Size(width, height);
                    CameraPreview cameraPreview = (CameraPreview) obj;
                    cameraPreview.currentSurfaceSize = size;
                    cameraPreview.startPreviewIfReady();
                    return;
                }
            case 2: {
                io.flutter.Log.v("FlutterSurfaceView", "SurfaceHolder.Callback.surfaceChanged()");
                FlutterSurfaceView flutterSurfaceView = (FlutterSurfaceView) obj;
                FlutterRenderer flutterRenderer = flutterSurfaceView.flutterRenderer;
                // The renderer hears of size changes only while it is attached and not paused.
                if (flutterRenderer != null && !flutterSurfaceView.isPaused) {
                    if (flutterRenderer == null) {
                        throw new IllegalStateException("changeSurfaceSize() should only be called when flutterRenderer is non-null.");
                    }
                    io.flutter.Log.v("FlutterSurfaceView", "Notifying FlutterRenderer that Android surface size has changed to " + width + " x " + height);
                    flutterSurfaceView.flutterRenderer.surfaceChanged(width, height);
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        switch (this.kind) {
            case 0:
                Logger2.info("VdoPlayerView", "surf ready");
                VdoPlayerView vdoPlayerView = (VdoPlayerView) this.target;
                // surfaceReady is set even for a view that is packed up, so a later restore can
                // start at once.
                vdoPlayerView.surfaceReady = true;
                if (vdoPlayerView.packedUp) {
                    Logger2.info("VdoPlayerView", "surf: exited before complete");
                } else if (vdoPlayerView.initRequested) {
                    // Receivers are re-registered if packUp dropped them. A deinitialized view
                    // does not start, and surface-driven starts pass restored as true.
                    if (!vdoPlayerView.stateReceiverActive) {
                        vdoPlayerView.registerReceivers();
                    }
                    if (vdoPlayerView.deinitialized) {
                        return;
                    }
                    vdoPlayerView.startPlayback(true);
                    return;
                } else {
                    return;
                }
                return;
            case 1:
                break;
            case 2:
                io.flutter.Log.v("FlutterSurfaceView", "SurfaceHolder.Callback.startRenderingToSurface()");
                ((FlutterSurfaceView) this.target).isSurfaceAvailableForRendering = true;
                if ((((FlutterSurfaceView) this.target).flutterRenderer == null || ((FlutterSurfaceView) this.target).isPaused) ? false : true) {
                    ((FlutterSurfaceView) this.target).connectSurfaceToRenderer();
                }
                break;
            default:
                ((ExoPlayer) this.target).setVideoSurface(surfaceHolder.getSurface());
                ((ExoPlayer) this.target).seekTo(1L);
                return;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        switch (this.kind) {
            case 0:
                Logger2.info("VdoPlayerView", "surfDestroyed");
                ((VdoPlayerView) this.target).surfaceReady = false;
                return;
            case 1:
                ((CameraPreview) this.target).currentSurfaceSize = null;
                return;
            case 2: {
                io.flutter.Log.v("FlutterSurfaceView", "SurfaceHolder.Callback.stopRenderingToSurface()");
                FlutterSurfaceView flutterSurfaceView = (FlutterSurfaceView) this.target;
                // The flag is cleared in every case. The renderer is stopped only while it is
                // attached and not paused.
                flutterSurfaceView.isSurfaceAvailableForRendering = false;
                FlutterRenderer flutterRenderer = flutterSurfaceView.flutterRenderer;
                if (flutterRenderer != null && !flutterSurfaceView.isPaused) {
                    if (flutterRenderer == null) {
                        throw new IllegalStateException("disconnectSurfaceFromRenderer() should only be called when flutterRenderer is non-null.");
                    }
                    flutterRenderer.stopRenderingToSurface();
                }
                return;
            }
            default:
                ((ExoPlayer) this.target).setVideoSurface(null);
                return;
        }
    }

    public SurfaceCallback(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }
}
