/*
 * Each test makes videos under a fresh root served by PlatformServer, with metadata pointing at a
 * LicenseServer, and drives the shared VdoDownloadManager. The Downloads.Events listener records
 * each event as a line and keeps the completed, failed and deleted ids for waiting on. Results are
 * read back through getSavedMediaItems, the download tracker, files in the offline directory and
 * an example player opened offline. Tests that check helper threads first take a snapshot of the
 * running threads, then use stillRunning to find helpers of a given name that did not end.
 */
package com.ralronia.aegis.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.RadioButton;

import androidx.media3.exoplayer.offline.Download;
import androidx.work.ListenableWorker;

import com.melverex.rbclassapp.Downloads;
import com.melverex.rbclassapp.Play;
import com.melverex.rbclassapp.PlayUI;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.gesture.OptionSelectorDialog;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import example.PlayerActivity;
import example.PlayerUIActivity;
import platform.LicenseServer;
import platform.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Download options, downloads, removal and offline playback of stand-in videos, as a host app uses them.
 * Robolectric keeps static singletons from test class to test class, each test with a new application;
 * the SDK's download manager, once made (a player makes it), watches the network of the application it
 * was made under. A sandbox of this class's own (an instrumentation setting of its own) makes it here,
 * after {@link Downloads#host} has validated the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralronia.aegis.offline")
public class DownloadsTest {
    /**
     * Every event line in the order received, such as "queued: s1" or "changed: d1 status 3".
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final Downloads.Events events = new Downloads.Events(lines::add);
    private PlatformServer server;
    private LicenseServer licence;
    private File root;
    private VdoDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("videos").toFile();
        server = new PlatformServer(root);
        licence = new LicenseServer();
        server.serveMeta(licence.url());
        // getInstance is given the host application prepared by Downloads.host, so the manager
        // watches that network. The listener is removed again in tearDown so that later tests do
        // not get this test's events.
        manager = VdoDownloadManager.getInstance(Downloads.host());
        manager.addEventListener(events);
    }

    @After
    public void tearDown() {
        manager.removeEventListener(events);
        Downloads.stopService();
        server.stop();
        licence.stop();
    }

    /** A clear (or protected) stand-in video of 10 s with an English track and captions, and two qualities. */
    private DownloadOptions video(String id, boolean widevine) throws Exception {
        // Two extra qualities, 144 and 288 lines, are written next to the video, and eng.vtt
        // supplies the captions. Downloads.options returns either DownloadOptions or an
        // ErrorDescription, hence the cast.
        File folder = Play.video(root, id, 10, widevine, "eng");
        Downloads.qualities(folder, 144, 288);
        Files.writeString(new File(folder, "eng.vtt").toPath(), "WEBVTT\n\n00:01.000 --> 00:02.000\nHi\n");
        return (DownloadOptions) Downloads.options(Play.token(id), id);
    }

    private DownloadStatus saved(String id) throws Exception {
        // getSavedMediaItems answers through a callback, so the result is parked in an
        // AtomicReference and awaited; an empty list means nothing is saved and is returned as
        // null.
        AtomicReference<List<DownloadStatus>> found = new AtomicReference<>();
        manager.getSavedMediaItems(new VdoDownloadManager.Query().setFilterByMediaId(id), found::set);
        Downloads.await(() -> found.get() != null);
        return found.get().isEmpty() ? null : found.get().get(0);
    }

    @Test
    public void optionsListTheVideosTracksAndMediaInfo_byTokenAndByOtp() throws Exception {
        // Threads alive before the fetch are excluded when looking for leftover helper threads.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DownloadOptions options = video("o1", false);
        assertEquals("o1", options.mediaId);
        assertEquals("Video o1", options.mediaInfo.title);
        assertEquals(10000, options.mediaInfo.duration);
        // Three tracks: the two video qualities in height order, then a track of type 1.
        assertEquals(3, options.availableTracks.length);
        assertEquals(144, options.availableTracks[0].height);
        assertEquals(288, options.availableTracks[1].height);
        assertEquals(1, options.availableTracks[2].type);

        AtomicReference<DownloadOptions> byOtp = new AtomicReference<>();
        // The same options fetched by OTP, with the video id encoded by Logger.encodeVideoId; only
        // success is recorded, so a failure shows up as a timeout.
        new OptionsDownloader(RuntimeEnvironment.getApplication()).downloadOptionsWithOtp("otp-o1",
                Logger.encodeVideoId("o1"), null, new OptionsDownloader.Callback() {
                    @Override public void onOptionsReceived(DownloadOptions received) { byOtp.set(received); }
                    @Override public void onOptionsNotReceived(ErrorDescription error) { }
                });
        Downloads.await(() -> byOtp.get() != null);
        assertEquals(3, byOtp.get().availableTracks.length);
        // The track extraction's helper is released: its media source thread ends.
        assertEquals(List.of(), stillRunning("ExoPlayer:DownloadHelper", before));
    }

    /** The threads of that name, not among those given, that are still running after waiting (10 s at most each) for them to end. */
    private static List<Thread> stillRunning(String name, Set<Thread> before) throws InterruptedException {
        List<Thread> running = new ArrayList<>();
        // join waits up to 10 s for each matching new thread, so a thread that is still ending
        // gets time to finish; only threads alive afterwards are returned, and an empty list means
        // they all ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && !before.contains(thread)) {
                thread.join(10000);
                if (thread.isAlive()) {
                    running.add(thread);
                }
            }
        }
        return running;
    }

    @Test
    public void badIdGetsTheMetaErrorsCode() throws Exception {
        // No video named "none" exists, so the meta request gets a 404, reported with code 5127.
        ErrorDescription error = (ErrorDescription) Downloads.options(Play.token("none"), "none");
        assertEquals(5127, error.errorCode);
        assertEquals(404, error.httpStatusCode);
    }

    @Test
    public void aSecondFetchMadeRightAfterAFirstOneReplacesIt() throws Exception {
        video("f1", false);
        // The log is cleared so that only the two fetches below are counted.
        server.log.clear();
        List<Object> results = new CopyOnWriteArrayList<>();
        OptionsDownloader.Callback callback = new OptionsDownloader.Callback() {
            @Override public void onOptionsReceived(DownloadOptions received) { results.add(received); }
            @Override public void onOptionsNotReceived(ErrorDescription error) { results.add(error); }
        };
        OptionsDownloader downloader = new OptionsDownloader(RuntimeEnvironment.getApplication());
        // The fetch for an unknown id is replaced at once by the second one: exactly one callback,
        // the success for f1, is expected, and only f1's meta request may reach the server.
        downloader.downloadOptionsWithToken(Play.token("none"), "none", null, callback);
        downloader.downloadOptionsWithToken(Play.token("f1"), "f1", null, callback);
        Downloads.await(() -> results.stream().anyMatch(result -> result instanceof DownloadOptions));
        assertEquals(results.toString(), 1, results.size());
        assertEquals(List.of("GET dev.player.example/api/meta/f1"), server.log.stream().filter(line -> line.contains("/api/meta/")).toList());
    }

    @Test
    public void saveOfflineDownloadsTheChosenTracksPosterAndCaptions() throws Exception {
        manager.saveOffline(Downloads.request(video("s1", false), 1));
        Downloads.await(() -> events.completed.contains("s1"));

        assertTrue(lines.toString(), lines.get(0).startsWith("queued: s1"));
        DownloadStatus status = saved("s1");
        assertEquals(VdoDownloadManager.STATUS_COMPLETED, status.status);
        assertTrue(status.isSavedOffline);
        // More bytes than 10 s of the 288 000 bit/s quality, 288000 × 10 / 8 = 360 000 bytes, show
        // that at least that quality was saved.
        assertTrue(status.bytesDownloaded > 288000 * 10 / 8);
        File offline = DownloadUtil.getOfflineDirectory(RuntimeEnvironment.getApplication());
        // The poster and captions are fetched beside the media, after it is handed to the service.
        Downloads.await(() -> new File(offline, "posters/s1-poster.png").isFile() && new File(offline, "captions/s1-eng.vtt").isFile());
    }

    @Test
    public void runningDownloadStopsAndResumes_byStopDownloadAndPauseAllDownloads() throws Exception {
        // The server is throttled so that the download is still running when it is stopped.
        server.bytesPerSecond = 300_000;
        manager.saveOffline(Downloads.request(video("d1", false), 1));
        // Each pass waits for status 3 on d1, stops the download one way, waits for status 4,
        // checks the saved status reads STATUS_PAUSED and resumes. The lines are cleared so that
        // the second pass waits for fresh status lines.
        for (Runnable stop : new Runnable[] {() -> manager.stopDownload("d1"), () -> manager.pauseAllDownloads("d1")}) {
            Downloads.await(() -> lines.stream().anyMatch(line -> line.startsWith("changed: d1 status 3")));
            stop.run();
            Downloads.await(() -> lines.stream().anyMatch(line -> line.startsWith("changed: d1 status 4")));
            assertEquals(VdoDownloadManager.STATUS_PAUSED, saved("d1").status);
            lines.clear();
            manager.resumeDownload("d1");
        }
        Downloads.await(() -> events.completed.contains("d1"));
        assertEquals(VdoDownloadManager.STATUS_COMPLETED, saved("d1").status);
    }

    @Test
    public void saveOfflineDialogFromTheUiListsTheVideoTracksAndDownloadsTheChosenOne() throws Exception {
        video("c1", false);
        // Opened by OTP, so the fragment has an otp to fetch the options with when the offline
        // button is pressed.
        ActivityController<PlayerUIActivity> ui = PlayUI.open(VdoInitParams.createParamsWithOtp("otp-c1", Logger.encodeVideoId("c1")));
        try {
            VdoPlayerUIFragment fragment = ui.get().playerFragment;
            Downloads.await(() -> fragment.otp != null);
            fragment.offlineButtonListener.onClick(null);
            Downloads.await(() -> fragment.getChildFragmentManager().findFragmentByTag(OptionSelectorDialog.class.getName()) != null);
            OptionSelectorDialog dialog = (OptionSelectorDialog) fragment.getChildFragmentManager()
                    .findFragmentByTag(OptionSelectorDialog.class.getName());
            Downloads.await(() -> dialog.options != null);
            // The two video qualities give two radio buttons; index 1 is the 288-line one.
            assertEquals(2, dialog.binding.rgVideo.getChildCount());
            RadioButton higher = (RadioButton) dialog.binding.rgVideo.getChildAt(1);
            // The label shows the video and audio bitrate in kbps: 288 000 plus the third track's
            // bitrate, divided by 1024 with integer division.
            assertTrue(higher.getText().toString(), higher.getText().toString().contains(" : " + (288000 + dialog.options.availableTracks[2].bitrate) / 1024 + " kbps"));
            higher.setChecked(true);
            dialog.binding.btnDownload.performClick();
            Downloads.await(() -> events.completed.contains("c1"));
            // selectedTracks holds indices into availableTracks, and entry 1 must point at the 288
            // 000 bit/s track.
            assertEquals(288000, dialog.options.availableTracks[(int) dialog.selectedTracks.get(1)].bitrate);
        } finally {
            // The activity is taken down even when an assertion fails, so it does not carry over
            // into the next test.
            ui.pause().stop().destroy();
        }
    }

    @Test
    public void licensedDownloadFailsAtTheLicencesRefusalAndIsNotSaved() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A protected video enqueued with enqueueV2, which the LicenseServer refuses with a 403.
        manager.enqueueV2(Downloads.request(video("l1", true), 0));
        Downloads.await(() -> !events.failed.isEmpty());
        DownloadStatus failed = events.failed.get(0);
        assertEquals("l1", failed.mediaInfo.mediaId);
        assertEquals(VdoDownloadManager.STATUS_FAILED, failed.status);
        // The refusal carries no code of its own (403 with a message): the licence server's code, -1, is passed on.
        assertEquals(-1, failed.reason);
        assertEquals("{\"message\":\"no licence for video l1\",\"httpStatus\":403}", failed.reasonDescription);
        // The licence request was posted with the token in its JSON body.
        assertTrue(licence.log.get(0).startsWith("POST / {\"token\":"));
        // The refused download leaves no entry in the tracker.
        assertNull(DownloadUtil.getDownloadTracker(RuntimeEnvironment.getApplication()).getDownload("l1"));
        // The licence session of the refused request is released.
        assertEquals(List.of(), stillRunning("ExoPlayer:OfflineLicenseHelper", before));
    }

    @Test
    public void removeDeletesTheDownloadItsFilesAndRows() throws Exception {
        manager.saveOffline(Downloads.request(video("r1", false), 0));
        manager.saveOffline(Downloads.request(video("r2", false), 0));
        Downloads.await(() -> events.completed.contains("r1") && events.completed.contains("r2"));
        // Both videos' posters are named poster.png on the server.
        File poster = new File(DownloadUtil.getOfflineDirectory(RuntimeEnvironment.getApplication()), "posters/r1-poster.png");
        File other = new File(poster.getParentFile(), "r2-poster.png");
        // Posters are saved under a media-id prefix so the two files do not collide; removing r1
        // must leave r2's file in place.
        Downloads.await(() -> poster.isFile() && other.isFile());

        manager.remove("r1");
        Downloads.await(() -> events.deleted.contains("r1"));
        assertNull(saved("r1"));
        assertNull(DownloadUtil.getDownloadTracker(RuntimeEnvironment.getApplication()).getDownload("r1"));
        assertFalse(poster.exists());
        assertTrue(other.isFile());
    }

    @Test
    public void savedVideoPlaysOfflineToItsEndWithTheServerStopped() throws Exception {
        manager.saveOffline(Downloads.request(video("p1", false), 1));
        Downloads.await(() -> events.completed.contains("p1"));
        // With the server stopped, playback can only use the saved files.
        server.stop();

        List<String> played = playOffline("p1");
        assertTrue(played.toString(), played.contains("ended"));
    }

    @Test
    public void savedLicensedVideoWithoutItsLicenceStopsOfflineWithTheCodeForAMissingKeySet() throws Exception {
        manager.saveOffline(Downloads.request(video("e1", true), 0));
        Downloads.await(() -> events.completed.contains("e1"));
        server.stop();
        // Leaves e1 without its key set before it is played.
        Downloads.withoutKeySet("e1");

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<String> played = playOffline("e1");
        // The expiry check finds no key set to ask the CDM about and lets the load go on; the player then
        // finds no key set id for the offline licence: 4101.
        assertTrue(played.toString(), played.contains("load error: [4101, init params invalid, -1]"));
        // The expiry check's licence helper is released all the same.
        assertEquals(List.of(), stillRunning("ExoPlayer:OfflineLicenseHelper", before));
    }

    @Test
    public void savedItemsDurationInFractionalSecondsIsReadToTheMillisecond() throws Exception {
        // dss.meta is a JSON string inside the dlspec string inside the request data, so the
        // metadata is serialised at three levels; a duration of 12.5 s must read as 12500 ms, not
        // 12000.
        String spec = new JSONObject().put("dss.meta", new JSONObject().put("duration", 12.5).toString()).toString();
        byte[] data = new JSONObject().put("title", "Video").put("dlspec", spec).toString().getBytes(StandardCharsets.UTF_8);
        Download download = new Download(new androidx.media3.exoplayer.offline.DownloadRequest.Builder("x1", Uri.parse("https://cdn.example/x1.mpd"))
                .setData(data).build(), Download.STATE_COMPLETED, 0, 0, 0, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE);
        assertEquals(12500, DownloadStatus.getDownloadStatus(download).mediaInfo.duration);
    }

    /** What the example player reports for a saved video opened offline, until it ends or fails. */
    private static List<String> playOffline(String mediaId) throws Exception {
        List<String> played = new CopyOnWriteArrayList<>();
        // The example activity reports through the static events printer, so the printer is set
        // before the activity is opened.
        PlayerActivity.events = new Play.Printer(played::add);
        ActivityController<PlayerActivity> player = Play.open(VdoInitParams.createParamsForOffline(mediaId));
        try {
            // Waits for "ended" or for any line that mentions an error, whichever comes first.
            Downloads.await(() -> played.contains("ended") || played.stream().anyMatch(line -> line.contains("error")), played::toString);
        } finally {
            player.pause().stop().destroy();
        }
        return played;
    }

    @Test
    public void deleteWorkerRemovesOnlyAHiddenItem_andWaitsForOneNotYetHidden() throws Exception {
        manager.saveOffline(Downloads.request(video("w1", false), 0));
        Downloads.await(() -> events.completed.contains("w1"));
        // Only w1 is marked hidden; w2 was never saved or hidden.
        OfflineStore.getInstance(RuntimeEnvironment.getApplication()).setMediaHidden("w1", true);

        // For w2, which is not hidden, the worker asks for a retry; for the hidden w1 it succeeds,
        // and the delete event follows.
        assertEquals(ListenableWorker.Result.retry(), Downloads.worker("w2").doWork());
        assertEquals(ListenableWorker.Result.success(), Downloads.worker("w1").doWork());
        Downloads.await(() -> events.deleted.contains("w1"));
        assertFalse(OfflineStore.getInstance(RuntimeEnvironment.getApplication()).containsMedia("w1"));
    }
}
