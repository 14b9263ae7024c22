/*
 * Checks that the SDK's usage counts and crash logs are recorded in the OfflineStore while the app
 * runs, then posted by the worker jobs and cleared only once the stats routes accept them. setUp
 * installs an uncaught-exception handler that collects each ended throwable, starts a
 * PlatformServer over a temp folder and initialises crash reporting. Each test can then trigger
 * calls or crashes through Telemetry and read back the store and the server's request log. A
 * StatsServer has to be attached to the server before runWorkers for the posts to be accepted;
 * without it the rows stay for a later run.
 */
package com.melverex.rbclassapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralronia.aegis.VdoCrashlytics;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.playback.PlaybackMonitor;
import com.ralronia.aegis.core.request.RequestHandler;
import com.ralronia.aegis.player.VdoInitParams;

import platform.PlatformServer;
import platform.StatsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Usage and crash telemetry as the app has it (calls and crashes from the app's package), sent by the SDK's periodic jobs. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    /**
     * Throwables that reached the handler given to Telemetry.startProcess, in a copy-on-write list
     * so it can be filled from whichever thread the handler runs on.
     */
    private final List<Throwable> ended = new CopyOnWriteArrayList<>();
    private Context app;
    private PlatformServer server;
    private OfflineStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Telemetry.startProcess(app, (thread, e) -> ended.add(e));
        server = new PlatformServer(Files.createTempDirectory("media").toFile());
        store = OfflineStore.getInstance(app);
        VdoCrashlytics.initialize(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * True when some logged request line starts with the method and URL prefix and also contains
     * the given text anywhere, such as a JSON key and its count from the body.
     */
    private boolean received(String start, String part) {
        return server.log.stream().anyMatch(line -> line.startsWith(start) && line.contains(part));
    }

    @Test
    public void countedCallsAndAnSdkCrashArePostedByTheJobsThenCleared() throws Exception {
        // Registers the stats routes on the server; the object is made only for that effect, so
        // that the workers' posts are accepted.
        new StatsServer(server);
        Telemetry.sdkCalls();
        // enableOfflinePlayback on a bare Builder throws IllegalArgumentException from inside the
        // SDK's package, so this crash is stored as well as passed on to the handler.
        Telemetry.crash(() -> new VdoInitParams.Builder().enableOfflinePlayback());
        assertEquals(IllegalArgumentException.class, ended.get(0).getClass());
        assertEquals(1, store.getCrashLogs().size());

        Telemetry.runWorkers(app);
        // The usage body maps each fully qualified method to its call count; setResizeMode is
        // expected with a count of 2.
        assertTrue(server.log.toString(), received("POST stats.example/api/usage/log/ ", "\"com.ralronia.aegis.player.VdoPlayerView.setResizeMode\":2"));
        assertTrue(server.log.toString(), received("POST stats.example/api/crash/log [", "at com.ralronia.aegis.player.VdoInitParams$Builder.enableOfflinePlayback"));
        // Both tables are emptied only after their post succeeded;
        // aFailedSendKeepsTheRowsForTheNextRun shows the opposite case.
        assertEquals(0, store.getUsageRecords().size());
        assertEquals(0, store.getCrashLogs().size());
    }

    @Test
    public void aCrashOutsideTheSdkIsPassedOnButNotStored() throws Exception {
        Telemetry.crash(() -> {
            throw new IllegalStateException("the app's own fault");
        });
        // A throwable raised outside the SDK's classes still reaches the handler but adds no crash
        // row.
        assertEquals(IllegalStateException.class, ended.get(0).getClass());
        assertEquals(0, store.getCrashLogs().size());
    }

    @Test
    public void aSessionPutThatCannotConnectGivesItsListenerNoId() throws Exception {
        List<String> ids = new CopyOnWriteArrayList<>();
        RequestHandler requests = new RequestHandler();
        // nothing listens on port 1
        requests.sendPut("https://stats.example:1/api/v2/", "{}", ids::add);
        // The listener is called once, with null instead of an id, when the connection fails;
        // await polls for up to 10 000 ms before failing with the list's text.
        Play.await(() -> !ids.isEmpty(), 10000, ids::toString);
        assertEquals(Collections.singletonList(null), ids);
        requests.close();
    }

    @Test
    public void aMonitorWithNoPlayerReportsPlaybackStopped() throws Exception {
        // A monitor with no player and no other collaborators must still build a report, with
        // status 3 and an empty tracksInfo array.
        PlaybackMonitor monitor = new PlaybackMonitor(app, null, store, null);
        JSONObject report = new JSONObject(monitor.buildReportJson());
        assertEquals(3, report.getInt("status"));
        assertEquals("[]", report.get("tracksInfo").toString());
        monitor.close();
    }

    @Test
    public void aFailedSendKeepsTheRowsForTheNextRun() throws Exception {
        Telemetry.sdkCalls();
        Telemetry.crash(() -> new VdoInitParams.Builder().enableOfflinePlayback());
        Telemetry.runWorkers(app);
        // no stats routes yet: the stand-in answers 404
        assertTrue(server.log.toString(), received("POST stats.example/api/usage/log/ ", "setResizeMode"));
        assertTrue(server.log.toString(), received("POST stats.example/api/crash/log [", "enableOfflinePlayback"));
        // The five usage rows from sdkCalls and the one crash row survive the 404 answers, so the
        // second run, after the stats routes are added, can send and clear them.
        assertEquals(5, store.getUsageRecords().size());
        assertEquals(1, store.getCrashLogs().size());

        new StatsServer(server);
        Telemetry.runWorkers(app);
        assertEquals(0, store.getUsageRecords().size());
        assertEquals(0, store.getCrashLogs().size());
    }
}
