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
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        VdoInitParams params = new VdoInitParams.Builder().configureMediaSource(url).setAutoplay(false).build();
        ActivityController<PlayerActivity> controller = open(params);
        for (int i = 0; i < 20; i++) {
            idle(100);
        }
        VdoPlayer player = controller.get().player;
        if (player != null) {
            System.out.println("position " + player.getCurrentTime() + " ms, playing");
            player.setPlayWhenReady(true);
        }
        for (int i = 0; i < 40; i++) {
            idle(100);
        }
        System.out.println("position " + (player == null ? "-" : player.getCurrentTime() + " ms"));
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the example player activity on those params and creates its surfaces. */
    public static ActivityController<PlayerActivity> open(VdoInitParams params) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                        .putExtra(PlayerActivity.EXTRA_INIT_PARAMS, params)).setup();
        createSurfaces(controller.get().playerView);
        return controller;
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

    /**
     * A Matroska file of two 8 kHz 16-bit mono PCM audio tracks (English and French, tones of 440 and
     * 660 Hz), one cluster a second, with cues before the clusters so that it is seekable.
     */
    public static File twoTracks(File dir, int seconds) throws IOException {
        int rate = 8000;
        byte[] head = concat(
                element(0x1549A966, concat(element(0x2AD7B1, uint(1000000)), element(0x4489, dbl(seconds * 1000.0)))),
                element(0x1654AE6B, concat(audioTrack(1, "eng", rate), audioTrack(2, "fra", rate))));
        long[] positions = new long[seconds];
        int cuesLength = cues(positions).length;
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        for (int s = 0; s < seconds; s++) {
            positions[s] = head.length + cuesLength + clusters.size();
            clusters.write(element(0x1F43B675, concat(element(0xE7, uint(s * 1000L)),
                    block(1, samples(rate, s, 440)), block(2, samples(rate, s, 660)))));
        }
        File file = new File(dir, "tracks.mkv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(element(0x1A45DFA3, element(0x4282, "matroska".getBytes())));
            out.write(element(0x18538067, concat(head, cues(positions), clusters.toByteArray())));
        }
        return file;
    }

    private static byte[] audioTrack(int number, String language, int rate) throws IOException {
        return element(0xAE, concat(element(0xD7, uint(number)), element(0x73C5, uint(number)), element(0x83, uint(2)),
                element(0x86, "A_PCM/INT/LIT".getBytes()), element(0x22B59C, language.getBytes()),
                element(0xE1, concat(element(0xB5, dbl(rate)), element(0x9F, uint(1)), element(0x6264, uint(16))))));
    }

    static byte[] cues(long[] positions) throws IOException {
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        for (int s = 0; s < positions.length; s++) {
            points.write(element(0xBB, concat(element(0xB3, uint(s * 1000L)),
                    element(0xB7, concat(element(0xF7, uint(1)), element(0xF1, uint(positions[s])))))));
        }
        return element(0x1C53BB6B, points.toByteArray());
    }

    private static byte[] block(int track, byte[] data) throws IOException {
        return element(0xA3, concat(new byte[] {(byte) (0x80 | track), 0, 0, (byte) 0x80}, data));
    }

    private static byte[] samples(int rate, int second, int hz) {
        ByteBuffer buffer = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++) {
            buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * (second * rate + i) / rate)));
        }
        return buffer.array();
    }

    /** An EBML element: its id, its size as an 8-byte length, its data. */
    static byte[] element(int id, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) {
                out.write(id >>> shift);
            }
        }
        out.write(ByteBuffer.allocate(8).putLong(data.length | (1L << 56)).array());
        out.write(data);
        return out.toByteArray();
    }

    static byte[] uint(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    static byte[] dbl(double value) {
        return ByteBuffer.allocate(8).putDouble(value).array();
    }

    static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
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
