/*
 * Exposes a custom stop command to controllers of a media3 session. The constructor builds two
 * Stop buttons sharing one command, index 0 enabled and index 1 disabled. onConnect and
 * onPostConnect pick the disabled one when the player is idle. onCustomCommand closes the
 * PlaybackMonitor and then stops the player, answering "not supported" while idle. Because both
 * buttons carry the same command, a controller is allowed to send it whatever the state at connect
 * time.
 */
package com.ralronia.aegis.core.playback;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * MediaSession callback allowing controllers to send a VDO-specific `STOP` command to stop playback.
 */
public class StopCommandCallback implements MediaLibraryService.MediaLibrarySession.Callback {

    private static final String VDO_COMMAND_STOP = "VDO_COMMAND_STOP";

    /**
     * Index 0 is the enabled button used during playback and index 1 the disabled one used while
     * idle; callers rely on this order.
     */
    public final List<CommandButton> buttons;
    /**
     * May be null; onCustomCommand checks before closing it.
     */
    public final PlaybackMonitor stopListener;

    public StopCommandCallback(PlaybackMonitor stopListener) {
        SessionCommand stopCommand = new SessionCommand(VDO_COMMAND_STOP, new Bundle());
        this.buttons = Arrays.asList(
                new CommandButton.Builder().setDisplayName("Stop")
                        .setEnabled(true)
                        .setSessionCommand(stopCommand)
                        .setIconResId(R.drawable.vdo_media3_notification_stop)
                        .build(),
                new CommandButton.Builder().setDisplayName("Stop")
                        .setEnabled(false)
                        .setSessionCommand(stopCommand)
                        .setIconResId(R.drawable.vdo_media3_notification_stop)
                        .build()
        );
        this.stopListener = stopListener;
    }

    /**
     * Adds the STOP command to the session commands available to the controller
     */
    @NonNull
    @Override
    public MediaSession.ConnectionResult onConnect(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
        // Starts from the default accepted result so the standard session and player commands are
        // kept.
        MediaSession.ConnectionResult connectionResult = MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);
        SessionCommands.Builder builder = connectionResult.availableSessionCommands.buildUpon();
        // Both branches add the same command and differ only in which button they read it from.
        int playerState = session.getPlayer().getPlaybackState();
        if (playerState == Player.STATE_IDLE) {
            final SessionCommand sc = buttons.get(1).sessionCommand;
            if (sc != null) {
                builder.add(sc);
            }
        } else {
            final SessionCommand sc = buttons.get(0).sessionCommand;
            if (sc != null) {
                builder.add(sc);
            }
        }
        return MediaSession.ConnectionResult.accept(builder.build(), connectionResult.availablePlayerCommands);
    }

    @Override
    public void onDisconnected(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
        MediaLibraryService.MediaLibrarySession.Callback.super.onDisconnected(session, controller);
    }

    /**
     * Handles STOP Command
     */
    @NonNull
    @Override
    public ListenableFuture<SessionResult> onCustomCommand(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller, @NonNull SessionCommand customCommand, @NonNull Bundle args) {
        // Rejecting while idle means a second stop reports not supported instead of closing the
        // monitor and stopping again.
        if (VDO_COMMAND_STOP.equals(customCommand.customAction) && session.getPlayer().getPlaybackState() != Player.STATE_IDLE) {
            if (stopListener != null) {
                // The monitor is closed before the player is stopped.
                stopListener.close();
            }
            session.getPlayer().stop();
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
    }

    /**
     * Sets custom layout for controllers supporting it (e.g. media3 controller)
     */
    @Override
    public void onPostConnect(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
        int playerState = session.getPlayer().getPlaybackState();
        // The layout reflects the state only at connect time; nothing in this class refreshes it
        // when playback state changes.
        CommandButton stopButton = (playerState == Player.STATE_IDLE) ? buttons.get(1) : buttons.get(0);

        // controller version 0 means a legacy controller
        if (controller.getControllerVersion() != 0) {
            // Legacy controllers get no custom layout but are still allowed the stop command
            // through onConnect.
            session.setCustomLayout(controller, Collections.singletonList(stopButton));
        }
    }
}
