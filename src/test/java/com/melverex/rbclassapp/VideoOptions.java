/*
 * A manual run, started through main or as a test, that plays a clear 10-second video by token in
 * the example PlayerActivity and prints what it observes. The option comes from the words of the
 * start.args system property. run builds the video folder and server and sets at most one
 * VdoInitParams option from the first word. It then opens the activity and waits up to 10 s for
 * the player to reach playback state 3. For "watermark" it sends the annotations and samples the
 * first watermark item every 500 ms. Finally it waits up to 15 s more for state 4 and prints any
 * dialog and the last position.
 */
package com.melverex.rbclassapp;

import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerView;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Options on a clear video played by token from the meta stand-in, through the README's example
 * activity: "clips START END" (setClips), "watermark" (annotations sent by the annotation broadcast,
 * as the platform does, and where WatermarkView puts their text) and "adb on|off"
 * (setAllowAdbDebugging(false) with Settings.Global.ADB_ENABLED set as asked).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoOptions {
    public static void main(String[] args) {
        Play.start(VideoOptions.class, args);
    }

    /** The annotations that the watermark run puts in its video folder. */
    public static final String ANNOTATIONS = "[{\"text\":\"viewer@example\",\"size\":12,\"color\":\"#FF0000\","
            + "\"showDuration\":2000,\"hideDuration\":1000,\"xPosition\":\"10%\",\"yPosition\":\"-20%\"}]";

    @Test
    public void run() throws Exception {
        // With start.args unset the split yields a single empty word, which matches no branch, so
        // the video plays with default options; a missing second word for resume or clips throws
        // ArrayIndexOutOfBoundsException.
        String[] words = System.getProperty("start.args", "").split("\\s+");
        File folder = Play.video(Files.createTempDirectory("videos").toFile(), "v1", 10, false, "eng");
        PlatformServer server = new PlatformServer(folder.getParentFile());
        server.serveMeta("https://wv.license.example/wv");
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        PlayerActivity.events = new Play.Printer();
        VdoInitParams.Builder params = new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        if (words[0].equals("resume")) {
            // resume also writes an HLS copy of v1 in the same root, and resumes at the second
            // word's value.
            Hls.hls(folder.getParentFile(), "v1", 10, false);
            params.setResumeTime(Integer.parseInt(words[1]));
        } else if (words[0].equals("clips")) {
            params.setClips(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        } else if (words[0].equals("adb")) {
            // "adb" alone or "adb on" turns the setting on; any other second word turns it off. In
            // both cases the params disallow ADB debugging.
            boolean on = words.length < 2 || words[1].equals("on");
            Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, on ? 1 : 0);
            System.out.println("ADB " + (on ? "on" : "off") + ", setAllowAdbDebugging(false)");
            params.setAllowAdbDebugging(false);
        }
        ActivityController<PlayerActivity> controller = Play.open(params.build());
        // Polls in 100 ms steps, at most 100 times (about 10 s), until the activity has a player
        // and its playback state is 3 or higher.
        for (int i = 0; i < 100 && (controller.get().player == null || controller.get().player.getPlaybackState() < 3); i++) {
            Play.idle(100);
        }
        if (words[0].equals("watermark")) {
            annotate(controller.get().playerView, ANNOTATIONS);
            Play.idle(10);
            WatermarkView view = controller.get().playerView.watermarkView;
            System.out.println("watermark view " + view.getWidth() + "x" + view.getHeight());
            // Eight samples 500 ms apart cover 3.5 s, which is more than one 2000 + 1000 ms show
            // and hide cycle of ANNOTATIONS.
            for (int i = 0; i < 8; i++) {
                WatermarkView.WatermarkItem item = view.items[0];
                System.out.println("after " + i * 500 + " ms: \"" + item.text + "\" " + (item.visible ? "shown" : "hidden") + " at " + item.x + "," + item.y);
                Play.idle(500);
            }
        }
        // Then waits up to 150 × 100 ms for playback state 4, stopping early if the activity has
        // dropped its player.
        for (int i = 0; i < 150 && controller.get().player != null && controller.get().player.getPlaybackState() != 4; i++) {
            Play.idle(100);
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("dialog shown");
        }
        // Prints "-" when the activity has no player left.
        System.out.println("position " + (controller.get().player == null ? "-" : controller.get().player.getCurrentTime() + " ms"));
        // The activity is taken down through pause, stop and destroy before the server is stopped.
        controller.pause().stop().destroy();
        server.stop();
    }


    /** The platform's annotation broadcast to that view: the annotations as Base64 JSON and the view's id. */
    public static void annotate(VdoPlayerView view, String annotations) {
        // The payload is the UTF-8 JSON encoded as Base64 without line breaks, and it is addressed
        // to the given view by its playerViewId in the vdo_player_view_id extra.
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(new Intent(VdoPlayerView.VDO_PLAYER_ANNOTATION_FILTER)
                .putExtra(VdoPlayerView.VDO_PLAYER_ANNOTATION, Base64.encodeToString(annotations.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .putExtra("vdo_player_view_id", view.playerViewId));
    }
}
