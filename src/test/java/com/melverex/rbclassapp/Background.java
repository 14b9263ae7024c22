package com.melverex.rbclassapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.playback.PlayerRegistry;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoPlayerSetting.VdoPlaybackMode;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Background playback (J17) under Robolectric through the README's example player activity: sets a
 * playback mode with VdoPlayerSetting, plays a tone from the stand-in server, presses back and ends the
 * activity, sends the service's stop command and removes the app's task, printing where the player is.
 * Robolectric binds no service by itself; the run does the host's part (see {@link #bindRealServices}
 * and {@link #removeTask}).
 */
@RunWith(RobolectricTestRunner.class)
public class Background {
    public static void main(String[] args) {
        Play.start(Background.class, args);
    }

    @Test
    public void run() throws Exception {
        String mode = System.getProperty("start.args", "");
        play(mode.isEmpty() ? VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS : VdoPlaybackMode.valueOf(mode));
    }

    static void play(VdoPlaybackMode mode) throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        PlatformServer server = new PlatformServer(dir);
        String url = server.mediaUrl(Play.tone(dir, 300).getName());
        System.out.println("mode " + mode + ", media: " + url);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        bindRealServices(true);
        apply(mode, dir);
        PlayerActivity.events = new Play.Printer();
        ActivityController<PlayerActivity> activity = Play.open(new VdoInitParams.Builder().configureMediaSource(url).build());
        idle(() -> activity.get().playerView.player != null && activity.get().playerView.player.isPlaying());
        System.out.println("player in the view: " + activity.get().playerView.player.getClass().getSimpleName() + "; " + status());
        PlayerActivity.events = null;

        activity.get().getOnBackPressedDispatcher().onBackPressed();
        System.out.println("back pressed, finishing: " + activity.get().isFinishing());
        activity.pause().stop().destroy();
        Play.idle(1000);
        System.out.println("activity ended; " + status());
        if (mode == VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT) {
            removeTask();
            System.out.println("app's task removed; " + status());
        }
        if (service() != null) {
            System.out.println("stop command: " + (stopCommand().resultCode == SessionResult.RESULT_SUCCESS ? "done" : "refused") + "; " + status());
        }
        if (mode == VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS) {
            removeTask();
            System.out.println("app's task removed; " + status());
        }
        releaseController(activity.get());
        System.out.println("view's controller released; " + status());
        bindRealServices(false);
        server.stop();
    }

    /** The host app's setting: the playback mode, a 20 s buffer and a download folder. */
    public static void apply(VdoPlaybackMode mode, File downloads) {
        new VdoPlayerSetting.Builder().setPlaybackBehavior(mode).setMaxBufferMs(20000)
                .setDownloadLocation(downloads.getPath()).build().applySettings(RuntimeEnvironment.getApplication());
    }

    /**
     * The host's part that Robolectric leaves out by default: with its real bound services on, a
     * bindService with BIND_AUTO_CREATE (the MediaController's) creates the service, hands its binder to
     * the connection, and destroys it when the last connection unbinds, as a device's system does.
     */
    public static void bindRealServices(boolean on) {
        System.setProperty("robolectric.bindRealServices", String.valueOf(on));
    }

    /** The VdoPlaybackService that Robolectric created for the binding (read from its records), or null. */
    public static VdoPlaybackService service() {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Map<ComponentName, ?> records = ReflectionHelpers.getField(bound, "records");
        Object record = records.get(new ComponentName(RuntimeEnvironment.getApplication(), VdoPlaybackService.class));
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    /** What the system does when the user swipes the app's task away: tells the running service. */
    public static void removeTask() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        service().onTaskRemoved(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Play.idle(1000);
    }

    /** Sends the command of the session's stop button (the vdo_media3_notification_stop icon) from a controller, as the notification does. */
    public static SessionResult stopCommand() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ListenableFuture<MediaController> connecting = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, VdoPlaybackService.class))).buildAsync();
        idle(connecting::isDone);
        MediaController controller = connecting.get();
        CommandButton stop = controller.getCustomLayout().stream()
                .filter(button -> button.iconResId == R.drawable.vdo_media3_notification_stop).findFirst().get();
        ListenableFuture<SessionResult> result = controller.sendCustomCommand(stop.sessionCommand, Bundle.EMPTY);
        idle(result::isDone);
        controller.release();
        Play.idle(500);
        return result.get();
    }

    /** Ends the view's connection to the service (a finished activity keeps it), so Robolectric destroys the service. */
    public static void releaseController(PlayerActivity activity) throws InterruptedException {
        if (activity.playerView.mediaControllerFuture != null) {
            MediaController.releaseFuture(activity.playerView.mediaControllerFuture);
        }
        Play.idle(500);
    }

    /** Where the players are and what the service's does. */
    public static String status() {
        VdoPlaybackService service = service();
        String views = "; players kept for views: " + PlayerRegistry.controllers.size();
        if (service == null || service.playbackController == null) {
            return (service == null ? "no service running" : "service released") + views;
        }
        Player player = service.playbackController.player;
        return "service player " + Play.Printer.STATES[player.getPlaybackState()] + (player.isPlaying() ? " (playing)" : "")
                + ", position " + player.getCurrentPosition() + " ms" + views;
    }

    /** Runs the main looper until the condition holds, failing with where the players are after 30 seconds. */
    public static void idle(BooleanSupplier until) throws InterruptedException {
        Play.await(until, 30000, Background::status);
    }
}
