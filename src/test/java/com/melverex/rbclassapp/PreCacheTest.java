/*
 * Tests video pre-caching against a PlatformServer under Robolectric: each test makes a video
 * folder with Play.video, asks VdoPreCacheManager to cache it, waits with PreCache.cached until
 * the LRU cache stops growing, then compares cached byte counts with the mkv file's length. setUp
 * resets the SDK's process state through PreCache.startProcess before the server is built. It also
 * swaps the default uncaught-exception handler for one that collects into crashes, so a throw on a
 * worker thread becomes checkable data; tearDown restores the saved handler and stops the server.
 */
package com.melverex.rbclassapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.media3.datasource.cache.SimpleCache;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PreCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private PlatformServer server;
    /** What reached the default uncaught-exception handler: on a device, each would crash the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The handler in place before setUp, kept so tearDown can put it back for later tests sharing
     * this class loader.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        PreCache.startProcess(app);
        root = Files.createTempDirectory("videos").toFile();
        server = new PlatformServer(root);
        server.serveMeta("https://wv.license.example/wv");
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        server.stop();
    }

    @Test
    public void preCachedVideoLoadsFromTheCacheAloneUntilCleared() throws Exception {
        // The mkv inside the returned folder is the file the cache must end up holding in full.
        File mkv = new File(Play.video(root, "v1", 10, false, "eng"), "eng.mkv");
        VdoPreCacheManager.getInstance(app).cacheVideo("v1");
        SimpleCache cache = PreCache.cached(app);
        // The LRU cache is keyed by media URL, so equal byte counts mean the whole file was
        // preloaded, not just its start.
        assertEquals(mkv.length(), cache.getCachedBytes(server.mediaUrl("v1/eng.mkv"), 0, Long.MAX_VALUE));
        assertTrue(cache.getKeys().contains(server.mediaUrl("v1/manifest.mpd")));
        assertTrue(new File(OfflineStore.getInstance(app).getDownloadedFilePath(server.mediaUrl("v1/poster.png"))).isFile());
        // An exact list match means the server logged a single metadata request and nothing else.
        assertEquals(List.of("GET dev.video-service.example/api/meta/v1"), server.log);

        // With the server stopped, the player can only reach the video through the cache filled
        // above.
        server.stop();
        List<String> events = new CopyOnWriteArrayList<>();
        PlayerActivity.events = new Play.Printer(events::add);
        ActivityController<PlayerActivity> controller = Play.open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        // the player reports its position about every half second, not at exact multiples of it
        Predicate<String> pastThreeSeconds = e -> e.startsWith("position ") && Long.parseLong(e.split(" ")[1]) >= 3000;
        // Waits up to 10000 ms for a position event of 3000 or more; the events list is passed so
        // a timeout can show what arrived.
        Play.await(() -> events.stream().anyMatch(pastThreeSeconds), 10000, events::toString);
        controller.pause().stop().destroy();

        VdoPreCacheManager.getInstance(app).clearCache();
        // Clearing must remove both the stored rows and the cache folder under the offline
        // directory.
        assertEquals(0, OfflineStore.getInstance(app).count());
        assertFalse(new File(DownloadUtil.getOfflineDirectory(app), "cache").exists());
    }

    @Test
    public void videoPreCachedAgainAfterClearingIsStillCachedInANewProcess() throws Exception {
        File mkv = new File(Play.video(root, "again", 10, false, "eng"), "eng.mkv");
        VdoPreCacheManager.getInstance(app).cacheVideo("again");
        PreCache.cached(app);
        VdoPreCacheManager.getInstance(app).clearCache();
        VdoPreCacheManager.getInstance(app).cacheVideo("again");
        PreCache.cached(app);

        // startProcess releases the LRU cache and drops its reference, so getLruCache below
        // reopens it from disk; a full count shows the second pre-cache persisted.
        PreCache.startProcess(app);
        assertEquals(mkv.length(), DownloadUtil.getLruCache(app).getCachedBytes(server.mediaUrl("again/eng.mkv"), 0, Long.MAX_VALUE));
    }

    @Test
    public void preloadStopsAtTheConfiguredCacheSize() throws Exception {
        File mkv = new File(Play.video(root, "long", 100, false, "eng"), "eng.mkv");
        Config config = new Config();
        // The assertion below accepts anything from 1024 * 1024 = 1048576 bytes up to, but not
        // including, the whole file.
        config.setCacheSize(1);
        VdoPreCacheManager.getInstance(app, config).cacheVideo("long");
        long cached = PreCache.cached(app).getCachedBytes(server.mediaUrl("long/eng.mkv"), 0, Long.MAX_VALUE);
        assertTrue(cached + " of " + mkv.length(), cached >= 1024 * 1024 && cached < mkv.length());
    }

    @Test
    public void preloadWhoseMediaCannotBeFetchedEndsWithoutACrash() throws Exception {
        // With the mkv gone the media fetch fails and cache space stays 0, so PreCache.cached runs
        // all 300 of its 100 ms rounds.
        new File(Play.video(root, "missing", 10, false, "eng"), "eng.mkv").delete();
        VdoPreCacheManager.getInstance(app).cacheVideo("missing");
        PreCache.cached(app);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void preloadQueuedBeforeTheProcessRestartedRunsInTheNewProcess() throws Exception {
        File mkv = new File(Play.video(root, "queued", 10, false, "eng"), "eng.mkv");
        List<Runnable> queued = new CopyOnWriteArrayList<>();
        // The executor only collects each job, so the preload is queued but not run;
        // PRESERVE_EXECUTORS keeps that executor in place.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(queued::add).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        VdoPreCacheManager.getInstance(app).cacheVideo("queued");
        Play.await(() -> !queued.isEmpty(), 10000, server.log::toString);
        // Resets singletons and installs a new test WorkManager, so the queued jobs below run as
        // they would after a restart.
        PreCache.startProcess(app);
        queued.forEach(Runnable::run);
        assertEquals(mkv.length(), PreCache.cached(app).getCachedBytes(server.mediaUrl("queued/eng.mkv"), 0, Long.MAX_VALUE));
        assertEquals(List.of(), crashes);
    }
}
