/*
 * Plays one HLS video under Robolectric and prints what happens. run reads --h6, --no-key and an
 * optional folder path from the start.args property, generates the folder with hls when needed,
 * serves its parent with PlatformServer and opens PlayerActivity with a token for the folder name.
 * Each player event line is printed and also collected into a list that the polling loops read
 * while Robolectric idles in 100 ms steps. hls nests box and ints calls to build an fMP4 init
 * segment and one-second fragments, and can encrypt each whole fragment with AES-CBC.
 */
package com.melverex.rbclassapp;

import static com.melverex.rbclassapp.Play.concat;
import static com.melverex.rbclassapp.Play.idle;

import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import androidx.work.testing.WorkManagerTestInitHelper;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HLS playback by token under Robolectric through the README's example player activity: plays an HLS
 * video folder that the stand-in serves (one that the run makes where none is given: AES-128
 * encrypted, so its meta offers "hlse"; clear with --h6, then loaded a second time after a seek to
 * show the resume; with --no-key its key is missing) and prints what the player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Hls {
    /**
     * Runs the single test through JUnitCore, prints each failure's stack trace to stderr, and
     * exits 1 unless every test passed.
     */
    public static void main(String[] args) {
        // Robolectric runs this class again in its own class loader: the arguments go by a system property.
        System.setProperty("start.args", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Hls.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // For "--h6 /tmp/v/h2" the flags are taken out wherever they stand and /tmp/v/h2 is left
        // as the folder path; an empty property gives one empty word, removed below.
        List<String> words = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").split("\\s+")));
        boolean h6 = words.remove("--h6");
        boolean noKey = words.remove("--no-key");
        words.remove("");
        File folder = words.isEmpty() ? null : new File(words.get(0)).getAbsoluteFile();
        // A path that is not an existing directory is generated under its parent with its own
        // name, or as h1 in a fresh temporary directory when no path was given; it has six
        // segments and is encrypted unless --h6 is set.
        if (folder == null || !folder.isDirectory()) {
            File root = folder == null ? Files.createTempDirectory("videos").toFile() : folder.getParentFile();
            folder = hls(root, folder == null ? "h1" : folder.getName(), 6, !h6);
            // --no-key only acts on a generated folder: the playlist still names the key file,
            // which is now gone.
            if (noKey) {
                new File(folder, "key").delete();
            }
        }
        PlatformServer server = new PlatformServer(folder.getParentFile());
        server.serveMeta("https://wv.license.example/wv");
        server.serveHls();
        System.out.println("video: " + folder);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        List<String> events = new CopyOnWriteArrayList<>();
        PlayerActivity.events = new Play.Printer(line -> {
            System.out.println(line);
            events.add(line);
        });
        VdoInitParams params = new VdoInitParams.Builder(
                VdoInitParams.createParamsWithToken(Play.token(folder.getName()), folder.getName())).enableAutoResume().build();
        ActivityController<PlayerActivity> controller = Play.open(params);
        // With --h6, wait up to 10 s for playback, seek to 3 s and pause, then idle 60 × 100 ms =
        // 6 s so that at least one 5-second position save falls after the seek before the same
        // auto-resume params are loaded again.
        if (h6) {
            Play.await(() -> events.contains("STATE_READY (playing)"), 10000, events::toString);
            controller.get().player.seekTo(3000);
            controller.get().player.setPlayWhenReady(false);
            for (int i = 0; i < 60; i++) {
                idle(100); // the player stores its position every 5 s
            }
            System.out.println("loading again");
            controller.get().player.load(params);
        }
        // Idles at most 300 × 100 ms = 30 s, stopping early on "ended" or on any line containing
        // "error: ".
        for (int i = 0; i < 300 && !events.contains("ended") && events.stream().noneMatch(line -> line.contains("error: ")); i++) {
            idle(100);
        }
        VdoPlayer player = controller.get().player;
        System.out.println("position " + (player == null ? "-" : player.getCurrentTime() + " ms"));
        server.log.forEach(line -> System.out.println("server: " + line));
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * An HLS video folder for the stand-in: <root>/<id>/index.m3u8, a playlist of one-second
     * fragmented MP4 segments (s0.m4s ..., after the clear init.mp4) of an 8 kHz 16-bit mono tone,
     * AES-128 encrypted with the key it writes to "key" when asked; and title.txt.
     */
    public static File hls(File root, String id, int seconds, boolean encrypted) throws IOException, GeneralSecurityException {
        File folder = new File(root, id);
        folder.mkdirs();
        // rate is both the sample rate and every timescale, so the trex default duration of rate
        // ticks is one second and the default size rate * 2 = 16000 bytes holds 8000 16-bit
        // samples, making each fragment a single sample.
        int rate = 8000;
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        // The key tag comes after the map tag, so it covers only the segments listed after it,
        // matching the unencrypted init.mp4.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        if (encrypted) {
            Files.write(new File(folder, "key").toPath(), key);
            playlist.append("#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n");
        }
        // Durations and sample tables are empty because all samples come in the fragments; mvhd's
        // trailing 2 is the next free track id after track 1, and the sample entry holds the rate
        // in 16.16 fixed point, 8000 << 16.
        Files.write(new File(folder, "init.mp4").toPath(), concat(
                box("ftyp", "iso6".getBytes(), new byte[4], "iso6mp41".getBytes()),
                box("moov",
                        box("mvhd", ints(0, 0, 0, rate, 0, 0x10000), new byte[] {1, 0}, new byte[10], matrix(), new byte[24], ints(2)),
                        box("trak",
                                box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0x01000000), matrix(), ints(0, 0)),
                                box("mdia",
                                        box("mdhd", ints(0, 0, 0, rate, 0, 0x55c40000)),
                                        box("hdlr", ints(0, 0), "soun".getBytes(), new byte[13]),
                                        box("minf", box("stbl", box("stsd", ints(0, 1),
                                                box("sowt", new byte[6], new byte[] {0, 1}, ints(0, 0, 0x10010), ints(0, rate << 16))),
                                                box("stts", ints(0, 0)), box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)))))),
                        box("mvex", box("trex", ints(0, 1, 1, rate, rate * 2, 0))))));
        for (int s = 0; s < seconds; s++) {
            byte[] samples = Play.samples(rate, s, 440);
            // tfhd sets default-base-is-moof, so trun's data offset counts from the start of moof
            // and depends on moof's own size; this first traf, with offset 0, is built only to be
            // measured.
            byte[] traf = box("traf", box("tfhd", ints(0x020000, 1)), box("tfdt", ints(0, s * rate)), box("trun", ints(1, 1, 0)));
            // 8 for the moof header, 16 for mfhd, then traf: tfhd 16 + tfdt 16 + trun 20 + its
            // 8-byte header = 60, so moofSize is 84.
            int moofSize = 8 + 16 + traf.length;
            // The offset moofSize + 8 = 92 skips mdat's header to reach the samples; tfdt starts
            // second s at s * rate ticks, 16000 for s = 2.
            traf = box("traf", box("tfhd", ints(0x020000, 1)), box("tfdt", ints(0, s * rate)), box("trun", ints(1, 1, moofSize + 8)));
            byte[] segment = concat(box("moof", box("mfhd", ints(0, s + 1)), traf), box("mdat", samples));
            if (encrypted) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The IV is 16 zero bytes with s big-endian in the last four, the value HLS uses
                // when the key tag has no IV attribute and the media sequence, unset here, starts
                // at 0.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ByteBuffer.allocate(16).putInt(12, s).array()));
                segment = cipher.doFinal(segment);
            }
            Files.write(new File(folder, "s" + s + ".m4s").toPath(), segment);
            playlist.append("#EXTINF:1.0,\ns").append(s).append(".m4s\n");
        }
        Files.writeString(new File(folder, "index.m3u8").toPath(), playlist.append("#EXT-X-ENDLIST\n"));
        Files.writeString(new File(folder, "title.txt").toPath(), "Video " + id);
        return folder;
    }

    /** An ISO BMFF box: its size, its type, its data. */
    private static byte[] box(String type, byte[]... data) throws IOException {
        // The size counts the 8-byte header: box("mfhd", ints(0, 1)) has an 8-byte body and comes
        // out 16 bytes long.
        byte[] body = concat(data);
        return concat(ints(8 + body.length), type.getBytes(), body);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.BIG_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] matrix() {
        return ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    }
}
