/*
 * A frame layout that inflates vdo_scrubbing_player_view into itself and gives the inflated
 * TextureView a TextureSurfaceListener holding this view. Both constructors do the same wiring;
 * the public surface and player fields start null and are not set by this class.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.playback.AutoSizeFrameLayout;

public class VdoTexturePlayerView extends AutoSizeFrameLayout {

    public Surface surface;
    public ExoPlayer player;

    public VdoTexturePlayerView(@NonNull Context context) {
        super(context);

        // Inflation has to run before findViewById, or texture_view would not be a child yet.
        View.inflate(context, R.layout.vdo_scrubbing_player_view, this);
        TextureView view = findViewById(R.id.texture_view);
        view.setSurfaceTextureListener(new TextureSurfaceListener(this));
    }

    public VdoTexturePlayerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.vdo_scrubbing_player_view, this);

        TextureView view = findViewById(R.id.texture_view);
        view.setSurfaceTextureListener(new TextureSurfaceListener(this));
    }
}
