/*
 * Drives the player UI the way a host app would, under Robolectric, and prints what happens. run()
 * sets up one temporary media folder and a PlatformServer over it, registers a VP8 decoder and
 * puts a Printer in the static PlayerActivity.events, so every activity opened later reports to it
 * until menus swaps in a silent one. It then plays a generated two-quality DASH video, works the
 * controls and saves screens, runs the menu session of menus() on a token video, and opens a
 * missing and an unreachable source to show the error view. Each step goes through click, choose
 * or await, which run the main looper, so a step's effects settle before the next one reads the
 * views. The WebM bytes come from Play's EBML helpers.
 */
package com.melverex.rbclassapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.gesture.ManageSavedMediaSheet;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheet;

import example.PlayerActivity;
import example.PlayerUIActivity;
import platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Runs the player UI under Robolectric as a host app does (the README's example with the UI fragment)
 * on a DASH video of two qualities served by the stand-in platform server; prints what the controls
 * and menus do, then shows the error view on a missing video, and saves the screens as PNG files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayUI {
    public static void main(String[] args) {
        // Robolectric's native graphics draw the view tree; their runtime has no Linux Arm library.
        if (!(System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").matches("aarch64|arm64"))) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        // Runs only after the graphics mode is settled, since Robolectric reads that property when
        // it sets up its environment for the run.
        Result result = new JUnitCore().run(PlayUI.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only if the test passed; each failure's trace goes to standard error
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Every generated file lives in this folder, which the server serves by name; menuVideos
        // later adds its video folders inside it.
        File dir = Files.createTempDirectory("media").toFile();
        PlatformServer server = new PlatformServer(dir);
        // Screens are written to target under the working directory; FileOutputStream does not
        // create that folder, so it has to exist already.
        File out = new File("target").getAbsoluteFile();
        Downloads.host();
        // Registered before the first activity opens, so the codec list already has a VP8 decoder
        // when the player picks one for the DASH video.
        addVideoDecoder();
        PlayerActivity.events = new Play.Printer();

        // Autoplay is off, so the first screen and the printed state show the paused controls of
        // the 30-second video.
        ActivityController<PlayerUIActivity> controller = open(new VdoInitParams.Builder()
                .configureMediaSource(server.mediaUrl(dash(dir, 30).getName())).setAutoplay(false).build());
        VdoPlayerUIFragment ui = controller.get().playerFragment;
        VdoPlayerControlView controls = ui.controlView;
        // The duration label fills in some time after load, so waiting for both keeps the printed
        // time from coming out empty.
        await(() -> controls.isVideoLoaded() && !controls.getDurationText().getText().toString().isEmpty());
        System.out.println("controls: shown " + controls.controllerVisible() + ", play/pause " + shown(controls.getPlayPauseButton())
                + ", seek bar 0.." + controls.getProgressBar().getMax() + ", time " + controls.getPositionText().getText() + " / "
                + controls.getDurationText().getText() + ", speed " + controls.getSpeedButton().getText() + ", quality " + shown(controls.getVideoButton()));
        save(controller, new File(out, "player-ui.png"));

        // Play, jump forward and back, then pause; the second print shows where the position ended
        // up after the jumps.
        click("play/pause", controls.getPlayPauseButton());
        System.out.println("playing: " + controller.get().player.getPlayWhenReady());
        click("forward", controls.getForwardButton());
        click("rewind", controls.getRewindButton());
        click("play/pause", controls.getPlayPauseButton());
        System.out.println("playing: " + controller.get().player.getPlayWhenReady() + ", time " + controls.getPositionText().getText());

        // Fullscreen is checked by where playerFrame sits: inside fullScreenContainer means it was
        // moved there.
        click("fullscreen", controls.getFullscreenButton());
        System.out.println("fullscreen: " + ui.fullscreen + ", player in the fullscreen container: " + (ui.playerFrame.getParent() == ui.fullScreenContainer));
        save(controller, new File(out, "player-ui-fullscreen.png"));
        System.out.println("back press");
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // Lets the main looper run what the back press posted before the fullscreen state is read
        // again.
        Play.idle(100);
        System.out.println("fullscreen: " + ui.fullscreen + ", player in the fullscreen container: " + (ui.playerFrame.getParent() == ui.fullScreenContainer));

        // The speed sheet is chosen from by title and the quality sheet by position: row 1 is its
        // second row.
        click("speed", controls.getSpeedButton());
        choose(ui, "1.5x");
        System.out.println("speed label: " + controls.getSpeedButton().getText());
        click("quality", controls.getVideoButton());
        choose(ui, 1);
        click("more", controls.getMoreButton());
        choose(ui, "Feedback");
        // Sending the feedback is asynchronous, so the wait below watches the server's log for the
        // report request rather than assuming it arrived.
        click("send", ((android.app.AlertDialog) ui.infoDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        await(() -> server.log.stream().anyMatch(line -> line.contains("/api/playback/report")));
        server.log.stream().filter(line -> line.contains("/api/playback/report")).forEach(line -> System.out.println("stand-in received: " + line));
        // Destroyed before menus opens its own activity, so two players are never live at once.
        controller.pause().stop().destroy();

        menus(server, dir);

        System.out.println("missing video");
        // The server has no none.mpd, so the load fails and the control view should switch to its
        // error view.
        ActivityController<PlayerUIActivity> missing = open(new VdoInitParams.Builder()
                .configureMediaSource(server.mediaUrl("none.mpd")).build());
        VdoPlayerControlView errorControls = missing.get().playerFragment.controlView;
        await(() -> errorControls.getErrorView().getVisibility() == View.VISIBLE);
        System.out.println("error view: \"" + errorControls.getErrorText().getText() + "\", retry " + shown(errorControls.getRetryButton()));
        save(missing, new File(out, "player-ui-error.png"));
        missing.pause().stop().destroy();

        System.out.println("unreachable video");
        ActivityController<PlayerUIActivity> unreachable = open(new VdoInitParams.Builder()
                .configureMediaSource(unreachableUrl()).build());
        VdoPlayerControlView retryControls = unreachable.get().playerFragment.controlView;
        await(() -> retryControls.getErrorView().getVisibility() == View.VISIBLE);
        System.out.println("error view: \"" + retryControls.getErrorText().getText() + "\", retry " + shown(retryControls.getRetryButton()));
        click("retry", retryControls.getRetryButton());
        unreachable.pause().stop().destroy();
        server.stop();
    }

    /**
     * The captions, chapters and more menus on a video by token (captions en and fr, chapters and the
     * more menu's entries from its folder's meta), with two other videos saved offline for "clear
     * offline videos".
     */
    private static void menus(PlatformServer server, File dir) throws Exception {
        // The meta API has to be on before the token video below is opened, since that video's
        // captions, chapters and config come from its folder.
        server.serveMeta("https://wv.license.example/wv");
        VdoDownloadManager manager = VdoDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // Its lines are thrown away; only its completed and deleted collections are used, as the
        // conditions the waits below check.
        Downloads.Events saved = new Downloads.Events(line -> { });
        manager.addEventListener(saved);
        menuVideos(dir, manager, saved);
        Downloads.print("saved offline", manager::getSavedMediaItems);
        System.out.println("video menus by token");
        // A silent printer keeps this session's output down to the clicks and the explicit prints.
        PlayerActivity.events = new Play.Printer(line -> { });
        ActivityController<PlayerUIActivity> controller = open(VdoInitParams.createParamsWithToken(Play.token("menus"), "menus"));
        VdoPlayerUIFragment ui = controller.get().playerFragment;
        VdoPlayerControlView controls = ui.controlView;
        // Token params autoplay here, so the wait is for playWhenReady; the click right after
        // pauses, so later times come from the chapter and search seeks.
        await(() -> controls.isVideoLoaded() && ui.player.getPlayWhenReady());
        VdoPlayer player = ui.player;
        click("play/pause", controls.getPlayPauseButton());
        // chapters.json gives marks at 0, 10 and 20 s on a 30 s bar.
        System.out.println("seek bar chapter marks: " + controls.getProgressBar().chapters.stream().map(c -> c.getStartTime() + " s")
                .collect(Collectors.toList()) + " of " + controls.getProgressBar().duration + " s");
        click("captions", controls.getCaptionButton());
        choose(ui, "fr");
        System.out.println("selected: " + Arrays.toString(player.getSelectedTracks()));
        click("chapters", controls.getChapterMenuButton());
        choose(ui, 1);
        System.out.println("time " + player.getCurrentTime() + " ms, chapter title " + controls.getChapterTitleText().getText());
        click("more", controls.getMoreButton());
        choose(ui, "About player");
        System.out.println("dialog: " + ((TextView) ui.infoDialog.findViewById(android.R.id.message)).getText());
        ui.infoDialog.dismiss();
        click("more", controls.getMoreButton());
        choose(ui, "Search in captions");
        System.out.println("search \"son\"");
        ((SearchView) controls.getDialog().findViewById(R.id.vdo_caption_search_query)).setQuery("son", false);
        RecyclerView results = controls.getDialog().findViewById(R.id.vdo_caption_search_results);
        await(() -> results.getChildCount() > 0);
        View result = results.getChildAt(0);
        // Clicking a result row is expected to seek to its start time, which the next print shows.
        click("\"" + ((TextView) result.findViewById(R.id.tv_start_time)).getText() + " " + ((TextView) result.findViewById(R.id.tv_subtitle)).getText() + "\"", result);
        System.out.println("time " + player.getCurrentTime() + " ms");
        click("captions", controls.getCaptionButton());
        choose(ui, 2);
        System.out.println("selected: " + Arrays.toString(player.getSelectedTracks()));
        click("more", controls.getMoreButton());
        choose(ui, "Clear offline videos");
        // The sheet is looked up by the tag it was shown under, its class name.
        ManageSavedMediaSheet sheet = (ManageSavedMediaSheet) ui.getChildFragmentManager().findFragmentByTag(ManageSavedMediaSheet.class.getName());
        await(() -> !sheet.binding.tvSavedFilesCount.getText().toString().isEmpty());
        System.out.println("sheet: saved " + sheet.binding.tvSavedFilesCount.getText() + ", " + sheet.binding.tvSavedSizeValue.getText()
                + "; " + sheet.binding.tvDeleteCardTitle1.getText() + ": " + sheet.binding.tvDeleteCardCount1.getText()
                + "; " + sheet.binding.tvDeleteCardTitle3.getText() + ": " + sheet.binding.tvDeleteCardCount3.getText());
        // Only s1 was last played more than seven days ago, so this should delete one item; the
        // wait counts onDeleted calls.
        click("delete unused for 7 days", sheet.binding.btnDeleteLast7Days);
        Downloads.await(() -> saved.deleted.size() == 1);
        System.out.println("onDeleted: " + saved.deleted + "; sheet: saved " + sheet.binding.tvSavedFilesCount.getText());
        // Deletes what is left (s2), bringing onDeleted calls to two.
        click("delete all", sheet.binding.btnDeleteAll);
        Downloads.await(() -> saved.deleted.size() == 2);
        System.out.println("onDeleted: " + saved.deleted + "; sheet: saved " + sheet.binding.tvSavedFilesCount.getText());
        Downloads.print("saved offline", manager::getSavedMediaItems);
        Downloads.files(RuntimeEnvironment.getApplication());
        // The manager is a shared instance, so the listener is removed before the activity goes
        // away.
        manager.removeEventListener(saved);
        controller.pause().stop().destroy();
        Downloads.stopService();
    }

    /**
     * Saves two videos offline (s1, s2; the manager reports to those events) and makes "menus", a video for
     * the menus: 30 s, captions en and fr, three chapters and the more menu's collapseInSettings.
     */
    public static void menuVideos(File dir, VdoDownloadManager manager, Downloads.Events saved) throws Exception {
        // Each save is awaited to completion before the next, so the completed set holds s1 and
        // then s2.
        for (String id : new String[] {"s1", "s2"}) {
            Downloads.qualities(Play.video(dir, id, 10, false, "eng"), 144);
            manager.saveOffline(Downloads.request((DownloadOptions) Downloads.options(Play.token(id), id), 0));
            Downloads.await(() -> saved.completed.contains(id));
            OfflineStore.getInstance(RuntimeEnvironment.getApplication()).storeResume(id, "0");
        }
        // s1 was last played eight days ago, s2 now
        OfflineStore.getInstance(RuntimeEnvironment.getApplication()).dbHelper.getWritableDatabase().execSQL(
                "UPDATE auto_resume SET last_played_at = ? WHERE mediaId = ?", new Object[] {System.currentTimeMillis() - 8 * 86_400_000L, "s1"});
        // 30 s so that the chapter at 20 s lies inside the video.
        File folder = Play.video(dir, "menus", 30, false, "eng");
        Captions.vtt(folder, "en", "Hello there", "Tone on");
        Captions.vtt(folder, "fr", "Bonjour", "Le son");
        Files.writeString(new File(folder, "chapters.json").toPath(),
                "[{\"title\":\"Intro\",\"startTime\":0},{\"title\":\"Middle\",\"startTime\":10},{\"title\":\"End\",\"startTime\":20}]");
        // Lists chapters under collapseInSettings in the more menu's config.
        Files.writeString(new File(folder, "playerConfig.json").toPath(), "{\"options\":{\"collapseInSettings\":[\"chapters\"]}}");
    }

    /**
     * setup() runs create, start and resume; the short idle lets the UI fragment attach its views
     * before surfaces are created.
     */
    public static ActivityController<PlayerUIActivity> open(VdoInitParams params) throws InterruptedException {
        ActivityController<PlayerUIActivity> controller = Robolectric.buildActivity(PlayerUIActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerUIActivity.class)
                        .putExtra(PlayerActivity.EXTRA_INIT_PARAMS, params)).setup();
        Play.idle(100);
        // Starts from the decor view rather than a player view, so every SurfaceView in the
        // window, including the fragment's, gets surfaceCreated.
        Play.createSurfaces(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** A URL on this machine where nothing listens. */
    public static String unreachableUrl() throws IOException {
        // Port 0 asks the system for a free port; the socket closes on return, so nothing listens
        // there afterwards.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/media/video.webm";
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 10,000 ms on Robolectric's clock, that is at most 100 rounds of idle(100), before
        // failing with "timed out".
        Play.await(condition, 10000, () -> "timed out");
    }

    static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    public static void click(String name, View button) throws InterruptedException {
        System.out.println("click " + name);
        // performClick calls the listener at once; ten idles of 100 ms then give one second of
        // looper time for the work it posted.
        button.performClick();
        for (int i = 0; i < 10; i++) {
            Play.idle(100);
        }
    }

    /** The rows of the options sheet that a menu opened. */
    public static List<View> sheetRows(Fragment ui) throws InterruptedException {
        // Idles first so the sheet fragment's transaction is committed; it must be called after a
        // menu opened a sheet, or the lookup finds no fragment.
        Play.idle(100);
        OptionsBottomSheet sheet = (OptionsBottomSheet) ui.getChildFragmentManager().findFragmentByTag(OptionsBottomSheet.class.getName());
        RecyclerView list = sheet.requireView().findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are returned, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        System.out.println("sheet: " + titles);
        return rows;
    }

    /**
     * Clicks every row whose title matches exactly; with no match nothing is clicked and no error
     * is raised.
     */
    public static void choose(Fragment ui, String title) throws InterruptedException {
        for (View row : sheetRows(ui)) {
            if (((TextView) row.findViewById(R.id.textTitle)).getText().toString().equals(title)) {
                click("\"" + title + "\"", row);
            }
        }
    }

    public static void choose(Fragment ui, int index) throws InterruptedException {
        // The index counts laid-out rows; one out of range throws IndexOutOfBoundsException.
        View row = sheetRows(ui).get(index);
        click("\"" + ((TextView) row.findViewById(R.id.textTitle)).getText() + "\"", row);
    }

    static void save(ActivityController<?> controller, File file) throws Exception {
        View view = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the screen is captured as laid out;
        // PNG is lossless, so the quality 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }

    /**
     * What a device has: a VP8 video decoder. Robolectric's codec stand-in passes each frame's bytes
     * through (the screen shows no picture, the player sees decoded frames).
     */
    public static void addVideoDecoder() {
        // The format stands for what the decoder supports: VP8 up to 1920x1080 in flexible YUV
        // 4:2:0.
        MediaFormat format = MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.vp8.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // 64 KiB input and output buffers; each frame's bytes are copied straight through, so a
        // frame must fit in 64 KiB.
        ShadowMediaCodec.addDecoder("stand-in.vp8.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));
    }

    /**
     * A DASH video of two qualities (640x360 at 500 kbps, 1280x720 at 1500 kbps), each a WebM file of
     * VP8 key frames, two a second, one cluster a second with cues; returns the manifest.
     */
    public static File dash(File dir, int seconds) throws IOException {
        // Each row is width, height and bits per second.
        int[][] qualities = {{640, 360, 500000}, {1280, 720, 1500000}};
        StringBuilder representations = new StringBuilder();
        for (int[] q : qualities) {
            String name = "video-" + q[1] + ".webm";
            // Bytes per frame are bits per second / 8 / 2 frames a second: 500,000 → 31,250 and
            // 1,500,000 → 93,750.
            webm(new File(dir, name), q[0], q[1], q[2] / 8 / 2, seconds);
            representations.append("<Representation id=\"").append(q[1]).append("\" bandwidth=\"").append(q[2])
                    .append("\" width=\"").append(q[0]).append("\" height=\"").append(q[1]).append("\"><BaseURL>")
                    .append(name).append("</BaseURL></Representation>");
        }
        // Unlike the audio videos, the representations carry no SegmentBase ranges; the player
        // finds the cues in each file itself.
        File manifest = new File(dir, "video.mpd");
        Files.write(manifest.toPath(), ("<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" minBufferTime=\"PT1S\" mediaPresentationDuration=\"PT"
                + seconds + "S\"><Period><AdaptationSet contentType=\"video\" mimeType=\"video/webm\" codecs=\"vp8\">"
                + representations + "</AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8));
        return manifest;
    }

    private static void webm(File file, int width, int height, int frameBytes, int seconds) throws IOException {
        byte[] head = Play.concat(
                Play.element(0x1549A966, Play.concat(Play.element(0x2AD7B1, Play.uint(1000000)), Play.element(0x4489, Play.dbl(seconds * 1000.0)))),
                Play.element(0x1654AE6B, Play.element(0xAE, Play.concat(Play.element(0xD7, Play.uint(1)), Play.element(0x73C5, Play.uint(1)),
                        Play.element(0x83, Play.uint(1)), Play.element(0x86, "V_VP8".getBytes()),
                        Play.element(0xE0, Play.concat(Play.element(0xB0, Play.uint(width)), Play.element(0xBA, Play.uint(height))))))));
        // The cues' length does not depend on the positions, since element and uint always write
        // 8-byte sizes and values, so measuring it with zeros gives the final size.
        long[] positions = new long[seconds];
        int cuesLength = Play.cues(positions).length;
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        for (int s = 0; s < seconds; s++) {
            // A cluster's position counts from the start of the Segment's data: head, then the
            // cues, then the clusters before it.
            positions[s] = head.length + cuesLength + clusters.size();
            // Each cluster holds key frames at 0 and 500 ms relative to its timecode of s × 1000
            // ms.
            clusters.write(Play.element(0x1F43B675, Play.concat(Play.element(0xE7, Play.uint(s * 1000L)),
                    frame(0, frameBytes), frame(500, frameBytes))));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Play.element(0x1A45DFA3, Play.element(0x4282, "webm".getBytes())));
            out.write(Play.element(0x18538067, Play.concat(head, Play.cues(positions), clusters.toByteArray())));
        }
    }

    /** A key frame at that time in its cluster (ms): a simple block of track 1. */
    private static byte[] frame(int time, int bytes) throws IOException {
        byte[] data = new byte[4 + bytes];
        // 0x81 is track 1 as a one-byte EBML number.
        data[0] = (byte) 0x81;
        // The frame's time relative to the cluster, as a 16-bit big-endian value: 500 ms gives
        // bytes 0x01 and 0xF4.
        data[1] = (byte) (time >> 8);
        data[2] = (byte) time;
        // Flags 0x80 mark a key frame; the frame's own bytes are left as zeros.
        data[3] = (byte) 0x80;
        return Play.element(0xA3, data);
    }
}
