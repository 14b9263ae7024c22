/*
 * Reacts to system audio focus changes for a player fragment: kind 0 casts target to
 * VdoPlayerUIFragment, pauses its player on a permanent focus loss and resumes it on a focus gain.
 */
package com.ralronia.aegis.ui.view;

import android.media.AudioManager;

import com.ralronia.aegis.player.VdoPlayer;

/**
 * Kind 0 treats target as a VdoPlayerUIFragment. A mismatched target throws ClassCastException on
 * the first focus change.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener{
    /**
     * Selects how target is used; only kind 0 has handling, so any other kind ignores every focus
     * change.
     */
    public final int kind;
    public final Object target;

    public AudioFocusListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (kind) {
            case 0:
                {
                    VdoPlayerUIFragment owner = (VdoPlayerUIFragment) this.target;
                    // Transient losses and ducking fall through this switch untouched, and both
                    // handled cases skip a null or deinitialized player.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (owner.player != null && !owner.deinitialized) {
                                owner.player.setPlayWhenReady(false);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (owner.player != null && !owner.deinitialized) {
                                owner.player.setPlayWhenReady(true);
                            }
                            break;
                    }
                    break;
                }
        }
    }
}
