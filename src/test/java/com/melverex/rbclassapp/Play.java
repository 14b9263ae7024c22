package com.melverex.rbclassapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;

import androidx.work.testing.WorkManagerTestInitHelper;

import example.PlayerActivity;
import platform.FlacDecoder;
import platform.LicenseServer;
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

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * Plays media under Robolectric (the app's host here) through the README's example player activity:
 * a URL as it is, a file served by the stand-in platform server, or with neither a tone that the run
 * makes; prints what the player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    public static void main(String[] args) {
        start(Play.class, args);
    }

    /** Runs that run class's test under Robolectric, which loads the class again in its own class loader: the arguments go by a system property. */
    public static void start(Class<?> run, String[] args) {
        System.setProperty("start.args", String.join(" ", args).trim());
        Result result = new JUnitCore().run(run);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String line = System.getProperty("start.args", "");
        if (line.startsWith("video")) {
            playVideo(line.substring(5).trim());
        } else {
            play(line.isEmpty() ? null : line);
        }
    }

    /**
     * "video [--otp|--url] [--widevine] [FOLDER]": plays a video folder that the stand-in serves as a video
     * (one that the run makes, protected with --widevine, where none is given) by token, or by OTP and
     * playbackInfo with --otp, or its manifest as an open URL with the licence stand-in's URL with --url.
     */
    static void playVideo(String args) throws Exception {
        List<String> words = new ArrayList<>(Arrays.asList(args.split("\\s+")));
        boolean otp = words.remove("--otp");
        boolean url = words.remove("--url");
        boolean widevine = words.remove("--widevine");
        words.remove("");
        File folder = words.isEmpty() ? null : new File(words.get(0)).getAbsoluteFile();
        if (folder == null || !folder.isDirectory()) {
            File root = folder == null ? Files.createTempDirectory("videos").toFile() : folder.getParentFile();
            folder = video(root, folder == null ? "v1" : folder.getName(), 10, widevine, "eng");
        }
        PlatformServer server = new PlatformServer(folder.getParentFile());
        LicenseServer licence = new LicenseServer();
        server.serveMeta(licence.url());
        System.out.println("video: " + folder + (otp ? " by otp" : url ? " by url" : " by token"));
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        PlayerActivity.events = new Printer();
        ActivityController<PlayerActivity> controller = open(url
                ? new VdoInitParams.Builder().configureMediaSource(server.mediaUrl(folder.getName() + "/manifest.mpd"), licence.url()).build()
                : otp
                ? VdoInitParams.createParamsWithOtp("otp-" + folder.getName(), Logger.encodeVideoId(folder.getName()))
                : VdoInitParams.createParamsWithToken(token(folder.getName()), folder.getName()));
        for (int i = 0; i < 150; i++) {
            idle(100);
        }
        VdoPlayer player = controller.get().player;
        System.out.println("position " + (player == null ? "-" : player.getCurrentTime() + " ms"));
        System.out.println("available tracks: " + (player == null ? "-" : Arrays.toString(player.getAvailableTracks())));
        server.log.forEach(line -> System.out.println("server: " + line));
        licence.log.forEach(line -> System.out.println("licence server: " + line));
        controller.pause().stop().destroy();
        server.stop();
        licence.stop();
    }

    /** A token in the JWT form that createParamsWithToken asks for, naming the video (the stand-ins check no signature). */
    public static String token(String videoId) {
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "."
                + base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes()) + "." + base64.encodeToString(videoId.getBytes());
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

    /** Starts the example player activity on those params (on a device with a FLAC decoder) and creates its surfaces. */
    public static ActivityController<PlayerActivity> open(VdoInitParams params) {
        FlacDecoder.install();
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

    /** Runs the main looper until the condition holds, failing with the report after that much time on Robolectric's clock. */
    public static void await(BooleanSupplier condition, long ms, Supplier<String> report) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            idle(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError(report.get());
        }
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

    /** A Matroska file (see {@link #matroska}) of two tracks, English and French. */
    public static File twoTracks(File dir, int seconds) throws IOException {
        return matroska(new File(dir, "tracks.mkv"), seconds, false, null, "eng", "fra");
    }

    /**
     * A Matroska file of 8 kHz 16-bit mono audio tracks, PCM or FLAC, one per language (tones of 440,
     * 660, 880 ... Hz), one cluster a second, with cues before the clusters so that it is seekable. With a
     * key id the tracks are WebM-encrypted (AES-CTR under that key id) and each block is marked encrypted;
     * the payload is left as it is, since the CDM stand-in grants no key and nothing decrypts it.
     */
    public static File matroska(File file, int seconds, boolean flac, byte[] keyId, String... languages) throws IOException {
        int rate = 8000;
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        for (int t = 0; t < languages.length; t++) {
            tracks.write(audioTrack(t + 1, languages[t], rate, flac ? flacHeader(rate, seconds) : null, keyId));
        }
        byte[] head = concat(
                element(0x1549A966, concat(element(0x2AD7B1, uint(1000000)), element(0x4489, dbl(seconds * 1000.0)))),
                element(0x1654AE6B, tracks.toByteArray()));
        long[] positions = new long[seconds];
        int cuesLength = cues(positions).length;
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        for (int s = 0; s < seconds; s++) {
            positions[s] = head.length + cuesLength + clusters.size();
            ByteArrayOutputStream cluster = new ByteArrayOutputStream();
            cluster.write(element(0xE7, uint(s * 1000L)));
            for (int t = 0; t < languages.length; t++) {
                byte[] samples = samples(rate, s, 440 + 220 * t);
                byte[] frame = flac ? flacFrame(s, samples) : samples;
                cluster.write(block(t + 1, keyId == null ? frame : concat(new byte[] {1}, uint(s), frame))); // signal byte "encrypted", IV
            }
            clusters.write(element(0x1F43B675, cluster.toByteArray()));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(element(0x1A45DFA3, element(0x4282, "matroska".getBytes())));
            out.write(element(0x18538067, concat(head, cues(positions), clusters.toByteArray())));
        }
        return file;
    }

    /**
     * A video folder for the stand-in's meta API: <root>/<id>/ with a DASH manifest.mpd of one audio
     * adaptation set per language, each a Matroska file (see {@link #matroska}) addressed by its
     * initialization and cue index ranges, under Widevine protection (encrypted under a key id made
     * from the id, with its PSSH) when asked, a title.txt and a one-colour poster.png. A protected
     * video's audio is FLAC, which the decoder stand-in plays, so that its track is selected and its
     * keys are asked for; a clear one's is PCM, which DASH doesn't name, so the player runs on its clock.
     */
    public static File video(File root, String id, int seconds, boolean widevine, String... languages) throws IOException {
        File folder = new File(root, id);
        folder.mkdirs();
        StringBuilder sets = new StringBuilder();
        for (String language : languages) {
            byte[] media = Files.readAllBytes(matroska(new File(folder, language + ".mkv"), seconds, widevine, widevine ? keyId(id) : null, language).toPath());
            int cues = indexOf(media, new byte[] {0x1C, 0x53, (byte) 0xBB, 0x6B, 1});
            int clusters = indexOf(media, new byte[] {0x1F, 0x43, (byte) 0xB6, 0x75, 1});
            sets.append("<AdaptationSet contentType=\"audio\" mimeType=\"audio/webm\"").append(widevine ? " codecs=\"flac\"" : "").append(" lang=\"").append(language).append("\">")
                    .append(widevine ? protection(id) : "")
                    .append("<Representation id=\"").append(language).append("\" bandwidth=\"128000\"><BaseURL>")
                    .append(language).append(".mkv</BaseURL><SegmentBase indexRange=\"").append(cues).append('-').append(clusters - 1)
                    .append("\"><Initialization range=\"0-").append(cues - 1).append("\"/></SegmentBase></Representation></AdaptationSet>");
        }
        Files.writeString(new File(folder, "manifest.mpd").toPath(), "<?xml version=\"1.0\"?>"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" minBufferTime=\"PT2S\""
                + " mediaPresentationDuration=\"PT" + seconds + "S\"><Period>" + sets + "</Period></MPD>");
        Files.writeString(new File(folder, "title.txt").toPath(), "Video " + id);
        BufferedImage poster = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = poster.getGraphics();
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, 0, 16, 9);
        ImageIO.write(poster, "png", new File(folder, "poster.png"));
        return folder;
    }

    /** Widevine's ContentProtection: a PSSH box whose data holds one key id, made from the video id. */
    private static String protection(String id) throws IOException {
        byte[] data = concat(new byte[] {0x12, 16}, keyId(id));
        ByteBuffer box = ByteBuffer.allocate(32 + data.length);
        box.putInt(32 + data.length).put("pssh".getBytes()).putInt(0)
                .putLong(0xEDEF8BA979D64ACEL).putLong(0xA3C827DCD51D21EDL).putInt(data.length).put(data);
        return "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
                + java.util.Base64.getEncoder().encodeToString(box.array()) + "</cenc:pssh></ContentProtection>";
    }

    private static byte[] keyId(String id) {
        return Arrays.copyOf(id.getBytes(), 16);
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] audioTrack(int number, String language, int rate, byte[] flacHeader, byte[] keyId) throws IOException {
        return element(0xAE, concat(element(0xD7, uint(number)), element(0x73C5, uint(number)), element(0x83, uint(2)),
                element(0x86, (flacHeader != null ? "A_FLAC" : "A_PCM/INT/LIT").getBytes()),
                flacHeader != null ? element(0x63A2, flacHeader) : new byte[0], element(0x22B59C, language.getBytes()),
                keyId == null ? new byte[0] : element(0x6D80, element(0x6240, concat(element(0x5031, uint(0)), element(0x5032, uint(1)),
                        element(0x5033, uint(1)), element(0x5035, concat(element(0x47E1, uint(5)), element(0x47E2, keyId),
                                element(0x47E7, element(0x47E8, uint(1)))))))),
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

    static byte[] block(int track, byte[] data) throws IOException {
        return element(0xA3, concat(new byte[] {(byte) (0x80 | track), 0, 0, (byte) 0x80}, data));
    }

    /** FLAC's stream header (the Matroska codec private data): its marker and STREAMINFO for mono 16-bit blocks of a second. */
    private static byte[] flacHeader(int rate, int seconds) {
        return ByteBuffer.allocate(42).put("fLaC".getBytes()).putInt(0x80000000 | 34).putShort((short) rate).putShort((short) rate)
                .putInt(0).putShort((short) 0).putLong(((long) rate << 44) | (15L << 36) | (long) rate * seconds).array();
    }

    /** One FLAC frame of those 16-bit little-endian samples, stored verbatim (FLAC's uncompressed subframe). */
    private static byte[] flacFrame(int number, byte[] samples) {
        ByteBuffer frame = ByteBuffer.allocate(11 + samples.length);
        frame.put(new byte[] {(byte) 0xFF, (byte) 0xF8, 0x74, 0x08, (byte) number}).putShort((short) (samples.length / 2 - 1));
        frame.put((byte) crc(frame.array(), 7, 0x07, 8)).put((byte) 0x02);
        ByteBuffer little = ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN);
        while (little.hasRemaining()) {
            frame.putShort(little.getShort());
        }
        return frame.putShort((short) crc(frame.array(), frame.position(), 0x8005, 16)).array();
    }

    /** FLAC's CRC of that many first bytes: the polynomial, 8 or 16 bits wide, starting at 0. */
    private static int crc(byte[] data, int length, int polynomial, int bits) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << (bits - 8);
            for (int b = 0; b < 8; b++) {
                crc = (crc & (1 << (bits - 1))) != 0 ? (crc << 1) ^ polynomial : crc << 1;
            }
        }
        return crc & ((1 << bits) - 1);
    }

    static byte[] samples(int rate, int second, int hz) {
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
