package com.melverex.rbclassapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;

import androidx.work.testing.WorkManagerTestInitHelper;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Plays media under Robolectric (the app's host here) through the README's example player activity:
 * a URL as it is, a file served by the stand-in platform server, or with neither a tone that the run
 * makes; prints what the player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    public static void main(String[] args) {
        // Robolectric runs this class again in its own class loader: the arguments go by a system property.
        System.setProperty("start.args", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Play.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String line = System.getProperty("start.args", "");
        play(line.isEmpty() ? null : line);
    }

    static void play(String media) throws Exception {
        PlatformServer server = null;
        String url = media;
        if (media == null || !media.contains("://")) {
            File file = media != null ? new File(media) : tone(Files.createTempDirectory("media").toFile(), 30);
            server = new PlatformServer(file.getAbsoluteFile().getParentFile());
            url = server.mediaUrl(file.getName());
        }
        System.out.println("media: " + url);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        PlayerActivity.events = new Printer();
        VdoInitParams params = new VdoInitParams.Builder().configureMediaSource(url).build();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                        .putExtra(PlayerActivity.EXTRA_INIT_PARAMS, params)).setup();
        createSurfaces(controller.get().playerView);
        for (int i = 0; i < 60; i++) {
            idle(100);
        }
        VdoPlayer player = controller.get().player;
        System.out.println("position " + (player == null ? "-" : player.getCurrentTime() + " ms"));
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop();
        }
    }

    /** What the window system does on a device: tells each surface's callbacks that it exists. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Runs the main looper for that much time on Robolectric's clock, giving the player's threads room to work. */
    public static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(20);
    }

    /** A 16-bit mono WAV tone of that many seconds, as clear media for a run. */
    public static File tone(File dir, int seconds) throws IOException {
        File file = new File(dir, "tone.wav");
        int rate = 44100;
        int bytes = rate * 2 * seconds;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (int i = 0; i < rate * seconds; i++) {
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
        return file;
    }

    /** Prints what the player reports, one line each, to the given consumer (standard output by default). */
    public static class Printer implements VdoPlayer.PlaybackEventListener {
        static final String[] STATES = {"", "STATE_IDLE", "STATE_BUFFERING", "STATE_READY", "STATE_ENDED"};
        private final Consumer<String> out;

        Printer() { this(System.out::println); }
        public Printer(Consumer<String> out) { this.out = out; }

        @Override public void onLoading(VdoInitParams initParams) { out.accept("loading"); }
        @Override public void onLoaded(VdoInitParams initParams) { out.accept("loaded"); }
        @Override public void onLoadError(VdoInitParams initParams, ErrorDescription error) { out.accept("load error: " + error); }
        @Override public void onError(VdoInitParams initParams, ErrorDescription error) { out.accept("error: " + error); }
        @Override public void onMediaEnded(VdoInitParams initParams) { out.accept("ended"); }
        @Override public void onProgress(long currentTimeMs) { out.accept("position " + currentTimeMs + " ms"); }
        @Override public void onSeekTo(long seekPositionMs) { out.accept("seek to " + seekPositionMs + " ms"); }
        @Override public void onPlaybackSpeedChanged(float speedFactor) { out.accept("speed " + speedFactor); }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            out.accept(STATES[playbackState] + (playWhenReady ? " (playing)" : " (paused)"));
        }
        @Override public void onBufferUpdate(long bufferMs) { }
        @Override public void onMetaDataLoaded(PlayerOption playerOption) { out.accept("meta: " + playerOption); }
        @Override public void onTracksChanged(Track[] previousTracks, Track[] currentTracks) {
            out.accept("tracks: " + Arrays.toString(currentTracks));
        }
        @Override public void onTimelineChanged(VdoTimeLine timeline, int reason) { }
    }
}
