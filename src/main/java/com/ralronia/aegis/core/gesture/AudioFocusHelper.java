/*
 * Wraps one AudioFocusRequest for movie-type media playback so callers can ask for and give up
 * audio focus with the same request object. The constructor builds the request once, accepting
 * delayed gain and attaching the given listener. requestFocus and abandonFocus both pass that
 * stored request to the AudioManager. The manager is held only weakly, so once it has been
 * collected both methods do nothing.
 */
package com.ralronia.aegis.core.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class AudioFocusHelper {

    public final WeakReference audioManager;
    public final AudioFocusRequest focusRequest;

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener afChangeListener) {
        // Only a weak reference is kept; after collection requestFocus returns false and
        // abandonFocus is skipped.
        audioManager = new WeakReference(context.getSystemService(Context.AUDIO_SERVICE));
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(afChangeListener)
                        .build();
    }

    public boolean requestFocus() {
        if (audioManager != null && audioManager.get() != null) {
            int requestResult = ((AudioManager) audioManager.get()).requestAudioFocus(focusRequest);
            // Because delayed gain is accepted, the manager may answer AUDIOFOCUS_REQUEST_DELAYED;
            // that counts as false here, and the listener is told if focus arrives later.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestResult;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public void abandonFocus() {
        if (audioManager != null && audioManager.get() != null) {
            ((AudioManager) audioManager.get()).abandonAudioFocusRequest(focusRequest);
        }
    }

}
