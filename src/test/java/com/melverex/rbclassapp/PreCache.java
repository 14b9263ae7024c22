package com.melverex.rbclassapp;

import android.app.Application;
import android.database.Cursor;

import androidx.media3.datasource.cache.SimpleCache;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.database.DatabaseHelper;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker;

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
import java.nio.file.Files;

/**
 * Pre-caches a video of the stand-in platform server under Robolectric (the app's host here; WorkManager's
 * test host runs the preload job), prints what landed in the LRU cache and the pre-cache table, stops the
 * server, loads the video by token through the README's example player (from the cache alone) and clears
 * the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PreCache {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(PreCache.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startProcess(app);
        File folder = Play.video(Files.createTempDirectory("videos").toFile(), "v1", 10, false, "eng");
        PlatformServer server = new PlatformServer(folder.getParentFile());
        server.serveMeta("https://wv.license.example/wv");

        VdoPreCacheManager.getInstance(app).cacheVideo("v1");
        SimpleCache cache = cached(app);
        System.out.println("cache: " + cache.getKeys().size() + " keys, " + cache.getCacheSpace() + " bytes");
        for (String key : cache.getKeys()) {
            System.out.println("  " + key + ": " + cache.getCachedBytes(key, 0, Long.MAX_VALUE) + " bytes");
        }
        printRows(app);
        server.log.forEach(line -> System.out.println("server: " + line));

        server.stop();
        System.out.println("server stopped; load by token");
        PlayerActivity.events = new Play.Printer();
        ActivityController<PlayerActivity> controller = Play.open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        Cast.await(() -> controller.get().player != null && controller.get().player.getCurrentTime() > 3000);
        VdoPlayer player = controller.get().player;
        System.out.println("position " + (player == null ? "-" : player.getCurrentTime() + " ms"));
        controller.pause().stop().destroy();

        VdoPreCacheManager.getInstance(app).clearCache();
        // the cleared cache is released; the one opened next is asked, once the folder has been looked at
        String folderState = new File(DownloadUtil.getOfflineDirectory(app), "cache").exists() ? "kept" : "deleted";
        cache = DownloadUtil.getLruCache(app);
        System.out.println("cleared: " + cache.getKeys().size() + " keys, " + cache.getCacheSpace() + " bytes, "
                + OfflineStore.getInstance(app).count() + " rows, cache folder " + folderState);
    }

    /**
     * A new app process's state for the pre-cache and the download caches (Robolectric keeps one class loader for many tests):
     * no manager built (pre-cache, downloads), no preload factory or config kept, no cache opened (their folders, under the
     * test's own files, are chosen again), and WorkManager's test host in place of the manifest's start-up provider.
     */
    public static void startProcess(Application app) throws ReflectiveOperationException {
        java.lang.reflect.Field manager = VdoPreCacheManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        java.lang.reflect.Field downloads = com.ralronia.aegis.offline.VdoDownloadManager.class.getDeclaredField("instance");
        downloads.setAccessible(true);
        downloads.set(null, null);
        java.lang.reflect.Field factory = VideoPreloadWorker.class.getDeclaredField("mCacheDataSource");
        factory.setAccessible(true);
        factory.set(null, null);
        java.lang.reflect.Field config = VideoPreloadWorker.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, new Config());
        if (DownloadUtil.lruCache != null) {
            DownloadUtil.lruCache.release();
        }
        DownloadUtil.lruCache = null;
        DownloadUtil.downloadCache = null;
        DownloadUtil.downloadManager = null;
        DownloadUtil.offlineDirectory = null;
        DownloadUtil.databaseProvider = null;
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /** Waits for the preload job (the worker's download runs on after it returns) to fill the LRU cache and store the poster's row. */
    public static SimpleCache cached(Application app) throws InterruptedException {
        SimpleCache cache = DownloadUtil.getLruCache(app);
        long space = -1;
        for (int still = 0, i = 0; i < 300 && (still < 20 || space == 0 || OfflineStore.getInstance(app).count() == 0); i++) {
            still = space == cache.getCacheSpace() ? still + 1 : 0;
            space = cache.getCacheSpace();
            Play.idle(100);
        }
        return cache;
    }

    private static void printRows(Application app) {
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT media_id, uri, file_path, meta_url, language_code, length(meta_data) FROM pre_cache_album_art", null)) {
            while (c.moveToNext()) {
                System.out.println("pre-cached " + c.getString(0) + ": poster " + c.getString(1) + " -> " + c.getString(2)
                        + " (" + new File(c.getString(2)).length() + " bytes), meta " + c.getString(3)
                        + " [" + c.getString(4) + "] " + c.getInt(5) + " chars");
            }
        }
    }
}
