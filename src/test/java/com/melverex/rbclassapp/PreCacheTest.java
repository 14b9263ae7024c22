package com.melverex.rbclassapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.media3.datasource.cache.SimpleCache;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.offline.ErrorReporter;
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

    @Before
    public void setUp() throws Exception {
        PreCache.startProcess(app);
        root = Files.createTempDirectory("videos").toFile();
        server = new PlatformServer(root);
        server.serveMeta("https://wv.license.example/wv");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void preCachedVideoLoadsFromTheCacheAloneUntilCleared() throws Exception {
        File mkv = new File(Play.video(root, "v1", 10, false, "eng"), "eng.mkv");
        VdoPreCacheManager.getInstance(app).cacheVideo("v1");
        SimpleCache cache = PreCache.cached(app);
        assertEquals(mkv.length(), cache.getCachedBytes(server.mediaUrl("v1/eng.mkv"), 0, Long.MAX_VALUE));
        assertTrue(cache.getKeys().contains(server.mediaUrl("v1/manifest.mpd")));
        assertTrue(new File(ErrorReporter.getInstance(app).getDownloadedFilePath(server.mediaUrl("v1/poster.png"))).isFile());
        assertEquals(List.of("GET dev.video-service.example/api/meta/v1"), server.log);

        server.stop();
        List<String> events = new CopyOnWriteArrayList<>();
        PlayerActivity.events = new Play.Printer(events::add);
        ActivityController<PlayerActivity> controller = Play.open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        // the player reports its position about every half second, not at exact multiples of it
        Predicate<String> pastThreeSeconds = e -> e.startsWith("position ") && Long.parseLong(e.split(" ")[1]) >= 3000;
        Play.await(() -> events.stream().anyMatch(pastThreeSeconds), 10000, events::toString);
        controller.pause().stop().destroy();

        VdoPreCacheManager.getInstance(app).clearCache();
        assertEquals(0, ErrorReporter.getInstance(app).count());
        assertFalse(new File(DownloadUtil.getOfflineDirectory(app), "cache").exists());
    }

    @Test
    public void videoPreCachedAgainAfterClearingIsStillCachedInANewProcess() throws Exception {
        File mkv = new File(Play.video(root, "v1", 10, false, "eng"), "eng.mkv");
        VdoPreCacheManager.getInstance(app).cacheVideo("v1");
        PreCache.cached(app);
        VdoPreCacheManager.getInstance(app).clearCache();
        VdoPreCacheManager.getInstance(app).cacheVideo("v1");
        PreCache.cached(app);

        PreCache.startProcess(app);
        assertEquals(mkv.length(), DownloadUtil.getLruCache(app).getCachedBytes(server.mediaUrl("v1/eng.mkv"), 0, Long.MAX_VALUE));
    }

    @Test
    public void preloadStopsAtTheConfiguredCacheSize() throws Exception {
        File mkv = new File(Play.video(root, "long", 100, false, "eng"), "eng.mkv");
        Config config = new Config();
        config.setCacheSize(1);
        VdoPreCacheManager.getInstance(app, config).cacheVideo("long");
        long cached = PreCache.cached(app).getCachedBytes(server.mediaUrl("long/eng.mkv"), 0, Long.MAX_VALUE);
        assertTrue(cached + " of " + mkv.length(), cached >= 1024 * 1024 && cached < mkv.length());
    }
}
