/*
 * Runs as a JUnit test, or through main as a program that exits with 1 if any failure occurs. A
 * single test drives every step in order against a receiver connected at the start and a server
 * built from a temporary folder. The first CastVdoPlayer's load, seek and pause set the session
 * state that the joining player, the overlay and the expanded controls then read, so the steps
 * can't be freely reordered. The waits run the main looper in 100 ms steps, either for a fixed
 * time or until a condition holds.
 */
package com.melverex.rbclassapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CastSessionAvailabilityListener;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.cast.internal.CustomExpandedControlsActivity;
import com.ralronia.aegis.player.VdoInitParams;

import cast.CastReceiver;
import platform.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Casts a video of the stand-in platform server to the stand-in receiver under Robolectric (the app's
 * host here): a CastVdoPlayer on the receiver's session loads it by token, then seeks, pauses, joins
 * from a second player and stops; the cast overlay opens the expanded controls, whose volume dialog
 * takes a step; a video the server doesn't have fails with its code. Prints what the receiver
 * received and what the player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Cast {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Cast.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        File folder = Play.video(Files.createTempDirectory("videos").toFile(), "v1", 10, true, "eng");
        // The two caption files each hold one cue covering the first two seconds, so the
        // receiver's load request should list two caption tracks.
        Files.writeString(new File(folder, "en.vtt").toPath(), "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n");
        Files.writeString(new File(folder, "hi.vtt").toPath(), "WEBVTT\n\n00:00.000 --> 00:02.000\nNamaste\n");
        PlatformServer server = new PlatformServer(folder.getParentFile());
        server.serveMeta("https://wv.license.example/wv");
        CastReceiver receiver = CastReceiver.connect(app, "Living Room TV", line -> System.out.println("receiver: " + line));
        // The finally block closes the receiver and stops the server even when a step throws or a
        // wait times out.
        try {
            CastVdoPlayer player = new CastVdoPlayer(CastContext.getSharedInstance());
            player.addPlaybackEventListener(new Play.Printer());
            // The listener is passed by weak reference, so the static field that holds it is what
            // keeps it reachable for as long as the class is loaded.
            player.setSessionAvailabilityListenerWeakRef(availability);
            System.out.println("cast session available: " + player.isCastSessionAvailable());

            VdoInitParams params = VdoInitParams.createParamsWithToken(Play.token("v1"), "v1");
            player.load(params);
            // Waits up to 10 s of looper time until the receiver has both recorded the load
            // request and the player reports that it is playing. The print below reads that
            // recorded request.
            await(() -> receiver.loadRequest != null && player.isVideoPlaying());
            print(receiver.loadRequest);
            System.out.println("title: " + player.getTitle().getValue() + ", playing: " + player.isVideoPlaying());
            idle(2100);

            // The seek and the pause are sent back to back, and the 200 ms idle after them lets
            // the receiver's answer reach the player before the position is read.
            player.seekTo(4000);
            player.setPlayWhenReady(false);
            idle(200);
            System.out.println("position " + player.getCurrentTime() + " ms");

            CastVdoPlayer joining = new CastVdoPlayer(CastContext.getSharedInstance());
            // Java evaluates the concatenation from left to right, so joinSession runs before
            // getCurrentMedia is read twice for the id and the title.
            System.out.println("second player joins: " + joining.joinSession(params)
                    + ", media: " + joining.getCurrentMedia().mediaId + " \"" + joining.getCurrentMedia().title + "\"");
            // The second player is released at once; the first one still owns the session for the
            // remaining steps.
            joining.release();

            // The cast overlay shows the receiver's video; a tap on it opens the expanded controls.
            CastConnectView overlay = new CastConnectView(app);
            overlay.setCastContext(CastContext.getSharedInstance());
            overlay.showCastState(true, params.playbackInfo, player.getTitle());
            System.out.println("overlay: " + overlay.titleView.getText() + " / " + overlay.deviceInfoView.getText());
            // The click only records an activity start, because Robolectric launches nothing by
            // itself. The expanded controls are built from that recorded intent below.
            overlay.container.performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            ActivityController<CustomExpandedControlsActivity> controls =
                    Robolectric.buildActivity(CustomExpandedControlsActivity.class, started).setup();
            idle(200);
            CustomExpandedControlsActivity activity = controls.get();
            System.out.println("expanded controls: " + activity.binding.tvTitle.getText() + " / " + activity.binding.tvCastDevice.getText());
            activity.binding.btnVolume.performClick();
            idle(200);
            // The volume button opens a dialog, and the latest dialog is read to find its seek
            // bar.
            Dialog dialog = ShadowDialog.getLatestDialog();
            SeekBar volume = dialog.findViewById(R.id.seek_bar_volume);
            System.out.println("volume step " + volume.getProgress() + " of " + volume.getMax());
            // SeekBar clamps setProgress to its range, so at the maximum this step leaves the
            // value unchanged.
            volume.setProgress(volume.getProgress() + 1);
            idle(200);
            System.out.println("volume step " + volume.getProgress() + " of " + volume.getMax());
            dialog.dismiss();
            controls.pause().stop().destroy();

            // Stopped before the next load, so the print shows whether playback halted.
            player.stop();
            idle(200);
            System.out.println("playing after stop: " + player.isVideoPlaying());

            // No v2 folder was created, so the server can't find this video. The 3 s idle gives
            // the error time to reach the Printer.
            player.load(VdoInitParams.createParamsWithToken(Play.token("v2"), "v2"));
            idle(3000);

            // The disconnect goes through the overlay's button, after which the player is released
            // and the server's log is printed.
            overlay.disconnectButton.performClick();
            idle(200);
            player.release();
            server.log.forEach(line -> System.out.println("server: " + line));
        } finally {
            receiver.close();
            server.stop();
        }
    }

    /**
     * Kept in a static field, so the weak reference held by the player keeps pointing to it.
     */
    private static final CastSessionAvailabilityListener availability = new CastSessionAvailabilityListener() {
        @Override public void onCastSessionAvailable() { System.out.println("cast session available"); }
        @Override public void onCastSessionUnavailable() { System.out.println("cast session unavailable"); }
    };

    /** The load request as the receiver got it: title, poster, caption tracks and the customData's parts. */
    static void print(MediaLoadRequestData request) throws Exception {
        MediaInfo media = request.getMediaInfo();
        MediaMetadata metadata = media.getMetadata();
        // get(0) throws if the metadata has no image, and each getString below throws a
        // JSONException if its key is missing from customData.
        System.out.println("load request: " + media.getContentId() + " (" + media.getContentType() + "), title \""
                + metadata.getString(MediaMetadata.KEY_TITLE) + "\", poster " + metadata.getImages().get(0).getUrl()
                + ", autoplay " + request.getAutoplay());
        for (MediaTrack track : media.getMediaTracks()) {
            System.out.println("  caption track " + track.getId() + ": " + track.getLanguage() + " \"" + track.getName() + "\" " + track.getContentId());
        }
        System.out.println("  active tracks " + java.util.Arrays.toString(request.getActiveTrackIds()));
        JSONObject custom = media.getCustomData();
        System.out.println("  customData.playbackInfo " + custom.getString("playbackInfo"));
        System.out.println("  customData.licenseUrl " + custom.getString("licenseUrl"));
        System.out.println("  customData.meta " + custom.getString("meta"));
    }

    /** Runs the main looper until that holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 000 ms of looper time, failing with the fixed text "timed out" instead
        // of a status report.
        Play.await(condition, 10000, () -> "timed out");
    }

    /**
     * Same rounding as in the other test classes: the time runs in whole 100 ms steps, so 2100
     * gives 21 steps.
     */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Play.idle(100);
        }
    }
}
