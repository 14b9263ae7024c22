package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.melverex.rbclassapp.Play;
import com.melverex.rbclassapp.VideoOptions;
import com.ralronia.aegis.core.offline.ErrorReporter;
import com.ralronia.aegis.core.playback.PlayerRegistry;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** The player chain as a host app runs it (the README's example activity) on a tone that the stand-in server serves. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PlatformServer server;
    private File dir;
    private String url;
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("media").toFile();
        File tone = Play.tone(dir, 30);
        server = new PlatformServer(dir);
        url = server.mediaUrl(tone.getName());
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        PlayerActivity.events = new Play.Printer(events::add);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private PlayerActivity open(VdoInitParams params) {
        ActivityController<PlayerActivity> activity = Play.open(params);
        controller = activity;
        return activity.get();
    }

    /** Runs the main looper until the player has reported that line, failing after ten seconds. */
    private void await(String line) throws InterruptedException {
        await(line::equals);
    }

    private void await(Predicate<String> line) throws InterruptedException {
        for (int i = 0; i < 100 && events.stream().noneMatch(line); i++) {
            Play.idle(100);
        }
        assertTrue(events.toString(), events.stream().anyMatch(line));
    }

    @Test
    public void openUrlPlaysToReadyWithItsTracksAndAdvances() throws Exception {
        PlayerActivity activity = open(new VdoInitParams.Builder().configureMediaSource(url).setAutoplay(false).build());
        await("STATE_READY (paused)");
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("tracks: [[0: aud")));
        assertEquals(0, activity.player.getCurrentTime());
        activity.player.setPlayWhenReady(true);
        await("ended");
        assertEquals(30000, activity.player.getCurrentTime());
    }

    @Test
    public void viewHandsOverAPlayerThatPacksUpRestoresAndReleases() throws Exception {
        PlayerActivity activity = open(new VdoInitParams.Builder().configureMediaSource(url).build());
        await("STATE_READY (playing)");
        assertNotNull(activity.player);
        assertSame(activity.player, activity.playerView.getPlayer());
        activity.playerView.packUp();
        assertFalse(activity.player.getPlayWhenReady());
        events.clear();
        activity.playerView.restore(activity.playerView.getLastPlaybackState());
        await("STATE_READY (playing)");
        activity.playerView.releasePlayer();
        assertFalse(PlayerRegistry.controllers.containsKey(activity.playerView.playerViewId));
    }

    @Test
    public void controlsChangeThePlayerAndFireTheirCallbacks() throws Exception {
        Play.twoTracks(dir, 30);
        PlayerActivity activity = open(new VdoInitParams.Builder().configureMediaSource(server.mediaUrl("tracks.mkv")).setAutoplay(false).build());
        await("STATE_READY (paused)");
        VdoPlayer player = activity.player;
        assertEquals(2, player.getAvailableTracks().length);

        player.seekTo(10000);
        await("seek to 10000 ms");
        assertEquals(10000, player.getCurrentTime());
        Play.idle(100);
        assertEquals("10000", ErrorReporter.getInstance(activity).loadResume("tracks.mkv").first);

        player.setPlaybackSpeed(1.5f);
        await("speed 1.5");
        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);

        Track french = player.getAvailableTracks()[1];
        assertEquals("fr", french.language);
        player.setSelectedTracks(new Track[] {french});
        await("tracks: [" + french + "]");

        player.setPlayWhenReady(true);
        await("STATE_READY (playing)");
    }

    @Test
    public void missingMediaIsALoadErrorWithTheHttpCodesMapping() throws Exception {
        open(new VdoInitParams.Builder().configureMediaSource(server.mediaUrl("none.wav")).build());
        await(e -> e.startsWith("load error: [5112,") && e.endsWith(", 404]"));
    }

    /** A clear video "v1" of that many seconds, served with its meta. */
    private File serveVideo(int seconds) throws Exception {
        File folder = Play.video(dir, "v1", seconds, false, "eng");
        server.serveMeta("https://wv.license.example/wv");
        return folder;
    }

    @Test
    public void clipsBoundAMetaVideo() throws Exception {
        serveVideo(8);
        PlayerActivity activity = open(new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setClips(2000, 6000).build());
        await("ended");
        assertEquals(4000, activity.player.getCurrentTime());
    }

    @Test
    public void h6VideoStartsAtTheResumeTime() throws Exception {
        VideoOptions.h6(serveVideo(10), 10);
        PlayerActivity activity = open(new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setResumeTime(3000).build());
        await("STATE_READY (playing)");
        assertTrue(activity.player.getCurrentTime() >= 3000);
    }

    @Test
    public void annotationBroadcastShowsWatermarkTextAtItsPlaceAndTimes() throws Exception {
        serveVideo(10);
        PlayerActivity activity = open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        await("STATE_READY (playing)");
        VideoOptions.annotate(activity.playerView, VideoOptions.ANNOTATIONS);
        Play.idle(10);
        WatermarkView view = activity.playerView.watermarkView;
        WatermarkView.WatermarkItem item = view.items[0];
        assertEquals("viewer@example", item.text);
        assertTrue(item.visible);
        assertEquals((int) (view.getWidth() - item.textWidth) / 10, item.x);
        Play.idle(2000);
        assertFalse(item.visible);
        Play.idle(1000);
        assertTrue(item.visible);
    }

    @Test
    public void adbOnStopsPlaybackWith1202AndTheWarningWhenNotAllowed() throws Exception {
        serveVideo(5);
        VdoInitParams params = new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setAllowAdbDebugging(false).build();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        open(params);
        await("error: [1202, adb debugging enabled, -1]");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(events.toString(), events.contains("loaded"));
        controller.pause().stop().destroy();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        events.clear();
        open(params);
        await("STATE_READY (playing)");
    }

    @Test
    public void tokenPlaysAClearVideoFromTheMetaToItsEnd() throws Exception {
        Play.video(dir, "v1", 5, false, "eng");
        server.serveMeta("https://wv.license.example/wv");
        PlayerActivity activity = open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        await("ended");
        assertTrue(server.log.contains("GET dev.player.example/api/meta/v1"));
        assertEquals("Video v1", activity.player.getCurrentMedia().title);
        assertEquals(5000, activity.player.getCurrentMedia().duration);
        assertEquals(5000, activity.player.getCurrentTime());
    }

    @Test
    public void unknownVideoIsALoadErrorWithTheMetaNotFoundCode() throws Exception {
        server.serveMeta("https://wv.license.example/wv");
        open(VdoInitParams.createParamsWithToken(Play.token("none"), "none"));
        await("load error: [5135, no video none, 404]");
    }

    @Test
    public void supportFragmentHostsThePlayer() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller = host;
        FragmentActivity activity = host.get();
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        VdoPlayer[] handed = new VdoPlayer[1];
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean restored) {
                handed[0] = player;
                player.addPlaybackEventListener(PlayerActivity.events);
                player.load(new VdoInitParams.Builder().configureMediaSource(url).build());
            }
            @Override public void onInitializationFailure(PlayerHost host, ErrorDescription error) { }
            @Override public void onDeInitializationSuccess() { }
        });
        Play.idle(100);
        Play.createSurfaces(fragment.playerView);
        await("STATE_READY (playing)");
        assertSame(fragment.getPlayer(), handed[0]);
    }
}
