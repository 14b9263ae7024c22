/*
 * Maps each player view id to one PlaybackController; both methods lock the class. acquire returns
 * the stored controller or creates and stores one, so repeated calls for an id share one
 * ExoPlayer. release removes the entry before releasing it, and an unknown id does nothing.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;

import java.util.HashMap;

/**
 * The in-process players of the default playback mode, one per player view id, kept until
 * released.
 */
public final class PlayerRegistry {
    public static final HashMap<String, PlaybackController> controllers = new HashMap<>();

    public static synchronized PlaybackController acquire(Context context, String playerViewId) {
        PlaybackController controller = controllers.get(playerViewId);
        if (controller == null) {
            controller = PlaybackController.create(context, playerViewId);
            controllers.put(playerViewId, controller);
        }
        return controller;
    }

    public static synchronized void release(Context context, String playerViewId) {
        PlaybackController controller = controllers.remove(playerViewId);
        if (controller != null) {
            controller.release(context, playerViewId);
        }
    }
}
