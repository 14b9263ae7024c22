/*
 * Robolectric tests that run the player through the example PlayerActivity, or through a support
 * fragment, on media generated into a temporary directory and served by PlatformServer. The tests
 * check behaviour mostly through the event lines that PlayerActivity's printer appends to a shared
 * list. Each test opens a player and then runs the main looper through Play.await until an awaited
 * line or condition holds, so its assertions only run once that state is reached. setUp makes a
 * fresh directory, tone, server and event list for each test, and tearDown ends whichever activity
 * controller was stored last and stops the server. Search turns a caption search's callback into
 * strings that the tests compare whole.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;


import com.melverex.rbclassapp.Captions;
import com.melverex.rbclassapp.Hls;
import com.melverex.rbclassapp.Language;
import com.melverex.rbclassapp.Play;
import com.melverex.rbclassapp.PreCache;
import com.melverex.rbclassapp.VideoOptions;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.messages.ErrorMsgProvider;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.playback.PlayerRegistry;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.subtitle.WebVttParser;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

import example.PlayerActivity;
import platform.LicenseServer;
import platform.PlatformServer;
import platform.StatsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The player chain as a host app runs it (the README's example activity) on a tone that the stand-in server serves. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Copy-on-write because await streams over this list while the printer may still be adding
     * lines; iteration then works on a snapshot and cannot throw ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PlatformServer server;
    private File dir;
    private String url;
    /**
     * The activity opened last, or null when a test opens none or has already destroyed its own;
     * tearDown ends only this one.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("media").toFile();
        // A 30-second tone: the first test awaits its end and expects the position to read 30000
        // ms.
        File tone = Play.tone(dir, 30);
        server = new PlatformServer(dir);
        // The URL is built from the generated file's name, so it always points at a file the
        // server has in dir.
        url = server.mediaUrl(tone.getName());
        PreCache.startProcess(RuntimeEnvironment.getApplication());
        // events is a static field that each player reports into, so it is reassigned before any
        // activity opens; otherwise this test's lines would go to an earlier test's list.
        PlayerActivity.events = new Play.Printer(events::add);
    }

    @After
    public void tearDown() {
        // Null for the tests that never open an activity, such as the Track and WebVTT ones.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private PlayerActivity open(VdoInitParams params) {
        ActivityController<PlayerActivity> activity = Play.open(params);
        // Stored before any await, so tearDown still destroys the activity when a later assertion
        // fails.
        controller = activity;
        return activity.get();
    }

    /** Runs the main looper until the player has reported that line, failing after ten seconds. */
    private void await(String line) throws InterruptedException {
        await(line::equals);
    }

    private void await(Predicate<String> line) throws InterruptedException {
        await(line, 10000);
    }

    /** Runs the main looper until the player has reported the end of that much media played at the clock's pace, failing ten seconds later. */
    private void awaitEnd(long mediaMs) throws InterruptedException {
        // For example, awaitEnd(30000) allows 40000 ms: the whole media at clock pace plus ten
        // seconds of slack.
        await("ended"::equals, mediaMs + 10000);
    }

    private void await(Predicate<String> line, long ms) throws InterruptedException {
        // Passes the list's toString as a supplier, the same text the assertions use as their
        // failure message.
        Play.await(() -> events.stream().anyMatch(line), ms, events::toString);
    }

    @Test
    public void openUrlPlaysToReadyWithItsTracksAndAdvances() throws Exception {
        // With autoplay off, the first ready state is reported as paused and the position stays at
        // 0 until playback is turned on.
        PlayerActivity activity = open(new VdoInitParams.Builder().configureMediaSource(url).setAutoplay(false).build());
        await("STATE_READY (paused)");
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("tracks: [[0: aud")));
        assertEquals(0, activity.player.getCurrentTime());
        activity.player.setPlayWhenReady(true);
        // The tone lasts 30 s, so once it ends the current time reads exactly its full length.
        awaitEnd(30000);
        assertEquals(30000, activity.player.getCurrentTime());
    }

    @Test
    public void viewHandsOverAPlayerThatPacksUpRestoresAndReleases() throws Exception {
        PlayerActivity activity = open(new VdoInitParams.Builder().configureMediaSource(url).build());
        await("STATE_READY (playing)");
        assertNotNull(activity.player);
        assertSame(activity.player, activity.playerView.getPlayer());
        assertTrue(activity.playerView.isPlayerReady());
        // packUp turns playWhenReady off, and the view no longer reports a ready player.
        activity.playerView.packUp();
        assertFalse(activity.player.getPlayWhenReady());
        assertFalse(activity.playerView.isPlayerReady());
        // Cleared so that the next await matches the restored player's ready line and not the one
        // seen before the pack-up.
        events.clear();
        activity.playerView.restore(activity.playerView.getLastPlaybackState());
        await("STATE_READY (playing)");
        // Releasing the player also removes the view's id from the registry's controllers map.
        activity.playerView.releasePlayer();
        assertFalse(PlayerRegistry.controllers.containsKey(activity.playerView.playerViewId));
    }

    @Test
    public void controlsChangeThePlayerAndFireTheirCallbacks() throws Exception {
        // Writes tracks.mkv into dir, 30 s long; the player then lists two tracks, the second of
        // them French.
        Play.twoTracks(dir, 30);
        PlayerActivity activity = open(new VdoInitParams.Builder().configureMediaSource(server.mediaUrl("tracks.mkv")).setAutoplay(false).build());
        await("STATE_READY (paused)");
        VdoPlayer player = activity.player;
        assertEquals(2, player.getAvailableTracks().length);

        player.seekTo(10000);
        await("seek to 10000 ms");
        assertEquals(10000, player.getCurrentTime());
        // The short idle gives the resume store time to take the seek; it keys the position by the
        // media's file name and holds it as the string "10000".
        Play.idle(100);
        assertEquals("10000", OfflineStore.getInstance(activity).loadResume("tracks.mkv").first);

        player.setPlaybackSpeed(1.5f);
        await("speed 1.5");
        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);

        Track french = player.getAvailableTracks()[1];
        assertEquals("fr", french.language);
        player.setSelectedTracks(new Track[] {french});
        // The awaited line holds the track's own toString, so it matches only once the French
        // track is the selection.
        await("tracks: [" + french + "]");

        player.setPlayWhenReady(true);
        await("STATE_READY (playing)");

        // stopped, the player has no session left, and a seek still moves it
        player.stop();
        // Read straight after the seek, with no await: after stop, the new position is visible at
        // once.
        player.seekTo(20000);
        assertEquals(20000, player.getCurrentTime());
    }

    @Test
    public void tracksThatDifferOnlyInLabelCodecOrMimeTypeAreEqualAndHashAlike() {
        // Both tracks agree in the first five arguments and in the null sixth; they differ only in
        // label, codec and MIME type.
        Track track = new Track(0, Track.TYPE_VIDEO, 360, 640, 500000, null, null, "vp9", "video/x-vnd.on2.vp9");
        Track other = new Track(0, Track.TYPE_VIDEO, 360, 640, 500000, null, "360p", "avc1", "video/avc");
        assertEquals(track, other);
        // The set keeps a single element, which holds only if both tracks give the same hash code
        // as well as comparing equal.
        assertEquals(1, new HashSet<>(List.of(track, other)).size());
    }

    @Test
    public void missingMediaIsALoadErrorWithTheHttpCodesMapping() throws Exception {
        // none.wav was never written to dir, so the server answers 404.
        open(new VdoInitParams.Builder().configureMediaSource(server.mediaUrl("none.wav")).build());
        // The line must start with code 5112 and end with the HTTP status 404.
        await(e -> e.startsWith("load error: [5112,") && e.endsWith(", 404]"));
    }

    /** A clear video "v1" of that many seconds, served with its meta. */
    private File serveVideo(int seconds) throws Exception {
        // false asks for a clear (unencrypted) video, with eng as its language argument.
        File folder = Play.video(dir, "v1", seconds, false, "eng");
        server.serveMeta("https://wv.license.example/wv");
        return folder;
    }

    @Test
    public void clipsBoundAMetaVideo() throws Exception {
        serveVideo(8);
        // A clip from 2000 to 6000 ms of the 8 s video leaves 4000 ms to play.
        PlayerActivity activity = open(new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setClips(2000, 6000).build());
        awaitEnd(4000);
        // The position reads 4000, the clip's own length, and not 6000, the end point in the full
        // video.
        assertEquals(4000, activity.player.getCurrentTime());
    }

    @Test
    public void h6VideoStartsAtTheResumeTime() throws Exception {
        // A clear 10 s HLS video named v1, with its meta served as for the other token tests.
        Hls.hls(dir, "v1", 10, false);
        server.serveMeta("https://wv.license.example/wv");
        VdoInitParams params = new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setResumeTime(3000).build();
        // first with no analytics session, then with one
        PlayerActivity activity = open(new VdoInitParams.Builder(params).setDisableAnalytics(true).build());
        // The first load runs without analytics; params itself leaves analytics on, so the load
        // below runs with them.
        await("STATE_READY (playing)");
        assertTrue(activity.player.getCurrentTime() >= 3000);
        // Cleared so the second await matches the reloaded player's ready line and not the first.
        events.clear();
        activity.player.load(params);
        await("STATE_READY (playing)");
        // At least 3000 because playback starts at the resume time and may already have advanced
        // past it.
        assertTrue(activity.player.getCurrentTime() >= 3000);
    }

    @Test
    public void annotationBroadcastShowsWatermarkTextAtItsPlaceAndTimes() throws Exception {
        serveVideo(10);
        PlayerActivity activity = open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        await("STATE_READY (playing)");
        // The short idle lets the annotations reach the watermark view before its first item is
        // read.
        VideoOptions.annotate(activity.playerView, VideoOptions.ANNOTATIONS);
        Play.idle(10);
        WatermarkView view = activity.playerView.watermarkView;
        WatermarkView.WatermarkItem item = view.items[0];
        assertEquals("viewer@example", item.text);
        assertTrue(item.visible);
        // Worked example: a 1000 px wide view and 200 px of text give x = 800 / 10 = 80.
        assertEquals((int) (view.getWidth() - item.textWidth) / 10, item.x);
        // After 2000 ms the item is hidden, and 1000 ms later it shows again; a second annotate
        // call comes next.
        Play.idle(2000);
        assertFalse(item.visible);
        Play.idle(1000);
        assertTrue(item.visible);
        // a second set replaces the first, whose item stops toggling
        VideoOptions.annotate(activity.playerView, VideoOptions.ANNOTATIONS);
        Play.idle(2010);
        // 2010 ms after the replacement the old item is still visible, although the first set hid
        // it at 2000 ms.
        assertTrue(item.visible);
    }

    @Test
    public void adbOnStopsPlaybackWith1202AndTheWarningWhenNotAllowed() throws Exception {
        serveVideo(5);
        VdoInitParams params = new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setAllowAdbDebugging(false).build();
        // Robolectric's settings now report adb as on, and these params refuse that.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        open(params);
        await("error: [1202, adb debugging enabled, -1]");
        // Besides the error line, a warning dialog is showing, and no "loaded" line ever appears.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(events.toString(), events.contains("loaded"));
        // Destroyed here because the next open overwrites controller, and tearDown then ends only
        // the second activity.
        controller.pause().stop().destroy();
        // Setting adb back to 0 lets the same params play through to ready.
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
        awaitEnd(5000);
        // The server logs every request as a method and host/path, so this checks that the meta
        // request for v1 was made.
        assertTrue(server.log.contains("GET dev.player.example/api/meta/v1"));
        assertEquals("Video v1", activity.player.getCurrentMedia().title);
        // Title and duration come from the served meta: 5 s gives 5000 ms.
        assertEquals(5000, activity.player.getCurrentMedia().duration);
        assertEquals(5000, activity.player.getCurrentTime());
    }

    @Test
    public void protectedVideosKeyRequestReachesTheLicenceServerAndItsRefusalIsTheMappedError() throws Exception {
        // true makes a protected video, whose key request goes to the licence URL written into its
        // meta.
        Play.video(dir, "v1", 5, true, "eng");
        LicenseServer licence = new LicenseServer();
        try {
            server.serveMeta(licence.url());
            open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
            // The refusal arrives before the first ready state, so it is reported as a load error
            // with code 2005.
            await(e -> e.startsWith("load error: [2005,")); // before the player is first ready: a load error
            // The licence server's first logged request is a POST to its root, whose JSON body
            // begins with the token.
            assertTrue(licence.log.toString(), licence.log.get(0).startsWith("POST / {\"token\":"));
        } finally {
            // Stopped in finally, so the licence server ends even when an await or assertion
            // fails.
            licence.stop();
        }
    }

    @Test
    public void unknownVideoIsALoadErrorWithTheMetaNotFoundCode() throws Exception {
        // No folder was written for "none", so its meta request gets a 404, which the error line
        // carries with code 5135.
        server.serveMeta("https://wv.license.example/wv");
        open(VdoInitParams.createParamsWithToken(Play.token("none"), "none"));
        await("load error: [5135, no video none, 404]");
    }

    @Test
    public void tokenPlaysAnEncryptedHlsVideoFromTheHlsMetaToItsEnd() throws Exception {
        // true makes the HLS video encrypted; serveHls adds the HLS meta host that the player also
        // asks.
        Hls.hls(dir, "h1", 3, true);
        server.serveMeta("https://wv.license.example/wv");
        server.serveHls();
        PlayerActivity activity = open(VdoInitParams.createParamsWithToken(Play.token("h1"), "h1"));
        awaitEnd(3000);
        assertTrue(server.log.contains("GET meta.hls.example/a/"));
        assertEquals("Video h1", activity.player.getCurrentMedia().title);
        assertEquals(3000, activity.player.getCurrentMedia().duration);
    }

    @Test
    public void hlsKeyThatCannotBeFetchedIsALoadErrorWithTheHttpCodesMapping() throws Exception {
        // Hls.hls returns the video's folder; without its key file the key request gets a 404,
        // reported with code 5112.
        new File(Hls.hls(dir, "h1", 3, true), "key").delete();
        server.serveMeta("https://wv.license.example/wv");
        server.serveHls();
        open(VdoInitParams.createParamsWithToken(Play.token("h1"), "h1"));
        await(e -> e.startsWith("load error: [5112,") && e.endsWith(", 404]"));
    }

    @Test
    public void hlsMetaAnswerWithNoBodyIsALoadError() throws Exception {
        Hls.hls(dir, "h1", 3, true);
        server.serveMeta("https://wv.license.example/wv");
        // no HLS meta host: the stand-in answers 404 with no body
        open(VdoInitParams.createParamsWithToken(Play.token("h1"), "h1"));
        // With serveHls not called, the HLS meta request gets a 404 with an empty body, reported
        // with code 5122.
        await(e -> e.startsWith("load error: [5122,") && e.endsWith(", 404]"));
    }

    @Test
    public void supportFragmentHostsThePlayer() throws Exception {
        // setup() takes the activity through create, start and resume, and storing it lets
        // tearDown end it.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller = host;
        FragmentActivity activity = host.get();
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        // commitNow attaches the fragment at once, so its view exists before initialize is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // A one-element array because the anonymous listener cannot assign to a local variable.
        VdoPlayer[] handed = new VdoPlayer[1];
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean restored) {
                handed[0] = player;
                // No PlayerActivity is involved here, so the listener adds the shared printer
                // itself before loading.
                player.addPlaybackEventListener(PlayerActivity.events);
                player.load(new VdoInitParams.Builder().configureMediaSource(url).build());
            }
            @Override public void onInitializationFailure(PlayerHost host, ErrorDescription error) { }
            @Override public void onDeInitializationSuccess() { }
        });
        Play.idle(100);
        // Surfaces are made for the fragment's view only after the idle, once initialization has
        // run.
        Play.createSurfaces(fragment.playerView);
        await("STATE_READY (playing)");
        assertSame(fragment.getPlayer(), handed[0]);
        // Stopping the host packs the view up, and starting it again undoes that.
        host.pause().stop();
        assertTrue(fragment.playerView.packedUp);
        host.start().resume();
        assertFalse(fragment.playerView.packedUp);
    }

    @Test
    public void tokenPlaybackSendsItsAnalyticsSessionAndItsUpdates() throws Exception {
        Play.video(dir, "v1", 3, false, "eng");
        server.serveMeta("https://wv.license.example/wv");
        // Made before the player opens, so the session created at its start goes to this stats
        // server.
        StatsServer stats = new StatsServer(server);
        open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        awaitEnd(3000);
        // the player's release closes its session, which sends what it still holds
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the already destroyed activity again.
        controller = null;
        // Polls for up to 50 × 100 ms = 5 s until some session holds the stop event, which is sent
        // as the player is released.
        for (int i = 0; i < 50 && !stats.sessions.values().toString().contains("\"name\":\"stop\""); i++) {
            Play.idle(100);
        }
        assertEquals(1, stats.sessions.size());
        List<String> session = stats.sessions.values().iterator().next();
        // The first entry of the only session opens it and carries the token auth type; the
        // remaining entries are its updates.
        assertTrue(session.get(0), session.get(0).contains("\"authType\":\"token\""));
        String updates = String.join("\n", session.subList(1, session.size()));
        for (String part : new String[] {"\"id\":\"v1\",\"title\":\"Video v1\",\"duration\":3", "\"name\":\"play\"",
                "\"name\":\"videoEnded\"", "\"name\":\"stop\"", "\"path\":\"\\/coverage\""}) {
            assertTrue(updates, updates.contains(part));
        }
    }

    @Test
    public void disabledAnalyticsSendNoSession() throws Exception {
        Play.video(dir, "v1", 3, false, "eng");
        server.serveMeta("https://wv.license.example/wv");
        // Kept only for its effect of serving the stats host; the check is that the log holds no
        // request to that host.
        new StatsServer(server);
        open(new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1")).setDisableAnalytics(true).build());
        awaitEnd(3000);
        assertTrue(server.log.toString(), server.log.stream().noneMatch(line -> line.contains("stats.example")));
    }

    @Test
    public void playerLanguageDictionaryChangesErrorMessagesUiStringsAndDirection() throws Exception {
        Play.video(dir, "v1", 5, false, "eng");
        server.serveMeta("https://wv.license.example/wv");
        // Writes an "ar" dictionary with right-to-left direction and two strings, one used for
        // errors and one for the error heading.
        Language.dictionary(dir, "ar", "rtl", "Hadatha khata", "Talab ghayr salih");
        Context context = RuntimeEnvironment.getApplication();
        VdoInitParams video = VdoInitParams.createParamsWithToken(Play.token("v1"), "v1");
        // an unknown language keeps the built-in strings
        PlayerActivity activity = open(new VdoInitParams.Builder(video).setPlayerLanguage("xx").setAutoplay(false).build());
        await("STATE_READY (paused)");
        assertEquals("network error, invalid request", ErrorMessages.getErrorMessage(5112));
        assertEquals(context.getString(R.string.vdo_caption_not_selected),
                FeatureFlags.instance.getString(context, "CAPTION_NOT_SELECTED", R.string.vdo_caption_not_selected));

        activity.player.load(new VdoInitParams.Builder(video).setPlayerLanguage("ar").build());
        // Waits for both the language request and the switch of message 5112 to the dictionary
        // text.
        until(() -> server.log.contains("GET meta.vendor.example/api/meta/language/ar") && ErrorMessages.getErrorMessage(5112).startsWith("Talab"));
        // each dictionary's loader thread ends with its request
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("DF")));
        VdoPlayerControlView controls = new VdoPlayerControlView(activity);
        controls.setPlayer(activity.player);
        // Loading a missing file with the control view attached reports the error in the
        // dictionary's words.
        activity.player.load(new VdoInitParams.Builder().configureMediaSource(server.mediaUrl("none.wav")).build());
        await("load error: [5112, Talab ghayr salih, 404]");
        // The control view joins the heading string, the code and the message: "Hadatha khata:
        // 5112 Talab ghayr salih".
        assertEquals("Hadatha khata: 5112 Talab ghayr salih", controls.getErrorText().getText().toString());
        controls.show();
        assertEquals(View.LAYOUT_DIRECTION_RTL, controls.getLayoutDirection());
        // The provider is static, so clearing it keeps this test's dictionary from reaching later
        // tests in the same process.
        ErrorMsgProvider.instance = null;
    }

    @Test
    public void captionsFromTheMetaAreSelectableTracksShownAtTheirTimeAndSearchable() throws Exception {
        // A 12 s video with English and French captions of three cues each; the second cue runs
        // 4000–6000 ms and the third 7000–9000 ms.
        File folder = Play.video(dir, "v1", 12, false, "eng");
        Captions.vtt(folder, "en", "Hello there", "The tone goes on", "Goodbye tone");
        Captions.vtt(folder, "fr", "Bonjour", "Le son continue", "Au revoir le son");
        server.serveMeta("https://wv.license.example/wv");
        PlayerActivity activity = open(new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setPreferredCaptionsLanguage("fr").setAutoplay(false).build());
        await("STATE_READY (paused)");
        VdoPlayer player = activity.player;
        Track[] captions = Arrays.stream(player.getAvailableTracks()).filter(t -> t.type == Track.TYPE_CAPTIONS).toArray(Track[]::new);
        assertEquals("[en, fr]", Arrays.toString(Arrays.stream(captions).map(t -> t.language).toArray()));
        // The preferred language "fr" selects the French track alone, the second in the [en, fr]
        // order.
        assertEquals(List.of(captions[1]), Arrays.asList(player.getSelectedTracks()));
        // 4500 ms falls inside the second cue, so the French line shown is "Le son continue".
        player.seekTo(4500);
        until(() -> Captions.shown(activity).equals("[Le son continue]"));

        player.setSelectedTracks(new Track[] {captions[0]});
        until(() -> Captions.shown(activity).equals("[The tone goes on]"));
        List<String> found = new CopyOnWriteArrayList<>();
        // "TONE" matches the lower-case "tone" in two cues, so the search ignores case; "Hello
        // there" has no match.
        player.searchInSelectedSubtitle("TONE", new Search(found));
        until(() -> !found.isEmpty());
        assertEquals(List.of("[4000-6000 ms: The tone goes on, 7000-9000 ms: Goodbye tone]"), found);

        // DISABLE_CAPTIONS leaves no selected track and no caption on screen.
        player.setSelectedTracks(new Track[] {Track.DISABLE_CAPTIONS});
        until(() -> player.getSelectedTracks().length == 0 && Captions.shown(activity).equals("[]"));
    }

    @Test
    public void captionSearchFindsNothingForAnUnmatchedTermAndNeedsASelectedCaption() throws Exception {
        Captions.vtt(Play.video(dir, "v1", 5, false, "eng"), "en", "Hello there");
        server.serveMeta("https://wv.license.example/wv");
        PlayerActivity activity = open(new VdoInitParams.Builder(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"))
                .setPreferredCaptionsLanguage("en").setAutoplay(false).build());
        await("STATE_READY (paused)");
        List<String> found = new CopyOnWriteArrayList<>();
        activity.player.searchInSelectedSubtitle("zebra", new Search(found));
        until(() -> !found.isEmpty());
        // An unmatched term still gives a result, an empty list, rather than an error.
        assertEquals(List.of("[]"), found);

        activity.player.setSelectedTracks(new Track[] {Track.DISABLE_CAPTIONS});
        until(() -> activity.player.getSelectedTracks().length == 0);
        found.clear();
        activity.player.searchInSelectedSubtitle("hello", new Search(found));
        // Asserted with no wait: with no caption selected, onError runs before the search call
        // returns.
        assertEquals(List.of("CAPTION_NOT_SELECTED"), found);
    }

    @Test
    public void webVttHeaderNoteAndStyleBlocksAreSkippedTagNamesDroppedAndTheLastCueKeptAtTheEndOfFile() throws Exception {
        // Holds a header with extra text, a Kind line, NOTE and STYLE blocks, a numbered cue with
        // voice and class tags, and a last cue with a short timestamp and no trailing blank line.
        String vtt = "WEBVTT - by hand\nKind: captions\n\nNOTE written by hand\n\nSTYLE\n::cue { color: yellow }\n\n"
                + "1\n00:00:01.000 --> 00:00:03.000\n<v Anna>Hello</v> <c.loud>there</c>\n\n00:04.000 --> 00:06.000\nGoodbye";
        List<SubtitleCue> cues = new WebVttParser().parse(new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8))).cues;
        List<String> found = new CopyOnWriteArrayList<>();
        new Search(found).onResult(cues);
        // The tags are dropped from the text, leaving "Hello there"; 00:04.000 reads as 4000 ms;
        // and the last cue is kept even without a following blank line.
        assertEquals(List.of("[1000-3000 ms: Hello there, 4000-6000 ms: Goodbye]"), found);
    }

    /** Keeps what a caption search gives: its error, or its cues with their times. */
    private static class Search implements SubtitleSearchListener {
        private final List<String> found;
        Search(List<String> found) { this.found = found; }
        /**
         * String.valueOf prints the error's name, such as CAPTION_NOT_SELECTED, and prints "null"
         * for a null error.
         */
        @Override public void onError(Error error) { found.add(String.valueOf(error)); }
        @Override public void onResult(List<SubtitleCue> cues) {
            // Each search result becomes one string, for example "[1000-3000 ms: Hello there]", so
            // one assertEquals checks every cue's times and text together.
            found.add(Arrays.toString(cues.stream().map(c -> c.getStartTime() + "-" + c.getEndTime() + " ms: " + c.getText()).toArray()));
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // Used where no event line reports the awaited state, such as captions on screen or
        // requests in the server log.
        Play.await(condition, 10000, events::toString);
    }
}
