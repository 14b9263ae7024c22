/*
 * Local broadcast receiver that lets several player views in one process coordinate. Each view
 * owns two instances: one tracks which view id is active, the other applies watermark annotations
 * pushed by broadcast. VdoPlayerView.initialize announces its own id on the state filter, so every
 * other registered view packs itself up while the announcing view keeps or regains its surface and
 * listener. Both instances are registered in registerReceivers and unregistered in packUp.
 */
package com.ralronia.aegis.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.watermark.WatermarkAnnotation;
import com.ralronia.aegis.core.watermark.WatermarkView;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

public final class PlayerBroadcastReceiver extends BroadcastReceiver {
    // 0 listens for the active player view, any other value for annotations
    public final int kind;
    public final VdoPlayerView view;

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                if (intent != null) {
                    String activeViewId = intent.getStringExtra("vdo_active_player_view_id");
                    VdoPlayerView vdoPlayerView = this.view;
                    // The id is recorded before the comparison, so the annotation branch below
                    // accepts only payloads addressed to it.
                    vdoPlayerView.activePlayerViewId = activeViewId;
                    boolean ownId = vdoPlayerView.playerViewId.equals(activeViewId);
                    View surfaceView = vdoPlayerView.surfaceView;
                    // The view stays or becomes active when the id is its own.
                    if (ownId) {
                        surfaceView.setVisibility(View.VISIBLE);
                        // Clearing deinitialized lets the aspect-ratio, watermark and surface
                        // callbacks act on this view again.
                        vdoPlayerView.deinitialized = false;
                        if (vdoPlayerView.player != null) {
                            // Re-adds the first-frame listener that packUp removed; with no
                            // player, control reaches the break further down.
                            vdoPlayerView.player.addListener(vdoPlayerView.playerListener);
                            break;
                        }
                    } else {
                        // Another view became active, so listeners hear of deinitialization before
                        // this view tears down.
                        for (PlayerHost.InitializationListener listener : (CopyOnWriteArraySet<PlayerHost.InitializationListener>) vdoPlayerView.initializationListeners) {
                            listener.onDeInitializationSuccess();
                        }
                        if (vdoPlayerView.playerOption != null) {
                            // The surface is hidden and, when the option has posters, the first
                            // poster is shown as album art in its place.
                            surfaceView.setVisibility(View.INVISIBLE);
                            if (vdoPlayerView.playerOption.getPosters() != null && !vdoPlayerView.playerOption.getPosters().isEmpty()) {
                                vdoPlayerView.setAlbumArt(vdoPlayerView.playerOption.getPosters().get(0).getUrl(), null);
                            }
                        }
                        vdoPlayerView.deinitialized = true;
                        // Dropping initParams makes the next first frame count as the first again
                        // in FirstFrameListener.
                        vdoPlayerView.initParams = null;
                        // packUp unregisters both receivers, so this view hears no further
                        // broadcasts until it registers again.
                        vdoPlayerView.packUp();
                        return;
                    }
                }
                break;
            default:
                if (intent != null) {
                    String annotation = intent.getStringExtra("vdo_player_annotation");
                    String viewId = intent.getStringExtra("vdo_player_view_id");
                    VdoPlayerView vdoPlayerView = this.view;
                    // Applied only when the annotation is addressed to the active view and that
                    // view is not packed up. The payload is UTF-8 JSON in Base64 without line
                    // wraps (NO_WRAP). On a parse error, the current watermarks stay as they are.
                    if (viewId.equals(vdoPlayerView.activePlayerViewId) && !vdoPlayerView.packedUp && annotation != null) {
                        try {
                            // Decodes the Base64 text to bytes, reads them as UTF-8 and parses the
                            // JSON into annotations; a null watermark view skips the update.
                            WatermarkAnnotation[] annotations = Logger.parseAnnotations(new String(Base64.decode(annotation, Base64.NO_WRAP), "UTF-8"));
                            WatermarkView watermarkView = vdoPlayerView.watermarkView;
                            if (watermarkView != null) {
                                watermarkView.setWms(annotations);
                                break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            Logger.error("VdoPlayerView", Log.getStackTraceString(e));
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * The kind is fixed per instance; VdoPlayerView creates one with 0 and one with 1.
     */
    public PlayerBroadcastReceiver(VdoPlayerView vdoPlayerView, int kind) {
        this.kind = kind;
        this.view = vdoPlayerView;
    }
}
