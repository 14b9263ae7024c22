/*
 * Keeps view.surface in step with the TextureView's SurfaceTexture. When the texture becomes
 * available a Surface is wrapped around it and handed to view.player, if one exists. When the
 * texture is destroyed the player is detached before that Surface is released.
 */
package com.ralronia.aegis.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

/**
 * Hands the texture view's surface to the scrub-preview player of a VdoTexturePlayerView, and takes
 * it back when the texture goes away.
 */
public final class TextureSurfaceListener implements TextureView.SurfaceTextureListener {
    public final VdoTexturePlayerView view;

    public TextureSurfaceListener(VdoTexturePlayerView view) {
        this.view = view;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
        // Stored on the view even when no player exists yet.
        view.surface = new Surface(texture);
        if (view.player != null) {
            view.player.setVideoSurface(view.surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
        if (view.player != null) {
            // Detached first so the player never renders into a Surface that has already been
            // released.
            view.player.setVideoSurface(null);
        }
        if (view.surface != null) {
            view.surface.release();
            view.surface = null;
        }
        // True lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
    }
}
