/*
 * Builds and holds, in static fields, the Media3 objects shared by offline download and playback:
 * one database provider, a never-evicting download cache under <offline>/exoplayer, a 200 MiB LRU
 * streaming cache under <offline>/cache, an optional secondary cache, and the DownloadManager with
 * its tracker. Every folder derives from getOfflineDirectory, and every cache and manager shares
 * the one database provider. Request data is read as UTF-8 JSON carrying "localStorageFolder" and
 * "captions". The getters create each object on first call under the class lock, so later calls
 * get the same instance.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.messages.SchemeRoutingDataSource;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods to DownloadManager and other download related classes.
 */
@UnstableApi
public abstract class DownloadUtil {

  /**
   * Shared instances. Each is created on first use by its synchronized getter; only lruCache is
   * reset in this class, by clearCache.
   */
  public static File offlineDirectory;
  /**
   * The one provider passed to every SimpleCache and DownloadManager built here, so their indexes
   * share one database.
   */
  public static StandaloneDatabaseProvider databaseProvider;
  public static SimpleCache downloadCache;
  /**
   * Opened at most once, by buildCacheDataSourceFactory, when a secondary download folder has been
   * recorded; it is not released in this class.
   */
  public static SimpleCache secondaryCache;
  /**
   * The only cache written during playback (through createCacheFactory); clearCache releases it
   * and sets it back to null.
   */
  public static SimpleCache lruCache;
  /**
   * The manager built by initDownloadManager over downloadCache; managers returned by
   * buildDownloadManager are not stored here.
   */
  public static DownloadManager downloadManager;
  public static DownloadTracker downloadTracker;
  public static VdoDownloadNotificationHelper notificationHelper;
  public static SchemeRoutingDataSource.Factory httpDataSourceFactory;

  /**
   * The Android part is filled from Build.VERSION.RELEASE once, when the class loads, so the
   * string holds the device's release name.
   */
  public static final String userAgent =
      "VdoPlayer/1.4.1 (Linux; Android " + Build.VERSION.RELEASE + ") AndroidXMedia3/1.4.1";

  /**
   * Get RenderersFactory as used in Vdo Offline Playback / Download.
   *
   * @param context context
   * @return renderersFactory
   */
  @NonNull
  public static RenderersFactory createRenderersFactory(@NonNull Context context) {
    // The application context is used so the factory holds no reference to an activity; with
    // extension renderers off only the platform's built-in decoders are chosen.
    DefaultRenderersFactory renderersFactory =
        new DefaultRenderersFactory(context.getApplicationContext())
            .forceEnableMediaCodecAsynchronousQueueing()
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    return renderersFactory;
  }

  /**
   * Returns the storage folder of an earlier download that lies outside the default exoplayer
   * folder, or "none". The result is kept in shared preferences.
   */
  public static String getSecondaryDownloadPath(Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences("vdo_download", Context.MODE_PRIVATE);
    // An empty value means the lookup has not run yet; once any value, "none" included, is saved,
    // the download index is never scanned again.
    String cacheRoot = prefs.getString("secondaryDownloadPath", "");
    if (cacheRoot.trim().isEmpty()) {
      cacheRoot = null;
      // Getting the manager may create the manager and the tracker as a side effect.
      DownloadManager dm = getDownloadManager(context);
      final String exoPlayerSubFolder = getOfflineDirectory(context).getAbsolutePath()
          + File.separator + "exoplayer";
      try {
        int pos = 0;
        try (DownloadCursor downloads = dm.getDownloadIndex().getDownloads()) {
          while (downloads.moveToNext()) {
            // pos counts only entries stored in the default folder, and entries whose JSON fails
            // do not count. Example: six downloads in the default folder make pos 6, so the
            // seventh entry is never read and "none" is saved.
            if (pos > 5) { // limiting no. of attempts
              break;
            }
            Download download = downloads.getDownload();
            try {
              // A request whose data lacks "localStorageFolder" throws JSONException and is
              // skipped.
              JSONObject dataAsJson = new JSONObject(new String(download.request.data,
                  Charsets.UTF_8));
              String localStorageFolder = dataAsJson.getString("localStorageFolder");
              if (!localStorageFolder.equals(exoPlayerSubFolder)) {
                cacheRoot = localStorageFolder;
                break;
              } else {
                pos++;
              }
            } catch (JSONException e) {
              // continue trying
            }
          }
        }
      } catch (IOException e) {
        // ignored, falls back to "none"
      }
      // Null here means every scanned entry used the default folder, the index was empty, or
      // reading it failed.
      if (cacheRoot == null || cacheRoot.isEmpty()) {
        cacheRoot = "none";
      }
      // cache downloaded path in storage to avoid multiple querying
      prefs.edit().putString("secondaryDownloadPath", cacheRoot).apply();
    }
    return cacheRoot;
  }

  /**
   * Get the HttpDataSource Factory used to make HttpDataSource objects used by the DownloadManager.
   */
  public static synchronized SchemeRoutingDataSource.Factory getHttpDataSourceFactory() {
    // The first call also replaces the process-wide default CookieHandler, so from then on every
    // java.net connection in the app keeps cookies, taking them only from the server that set
    // them.
    if (httpDataSourceFactory == null) {
      CookieManager cookieManager = new CookieManager();
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
      CookieHandler.setDefault(cookieManager);

      httpDataSourceFactory = new SchemeRoutingDataSource.Factory()
          .setUserAgent(userAgent);
    }
    return httpDataSourceFactory;
  }

  /**
   * Each call opens a new SimpleCache on the request's folder and a new manager with its own pool
   * of six threads; neither is stored, so the caller owns both.
   */
  public static synchronized DownloadManager buildDownloadManager(Context ctx, DownloadRequest dr) {
    File downloadContentDirectory;
    String downloadPath = null;
    try {
      JSONObject dataAsJson = new JSONObject(new String(dr.data, Charsets.UTF_8));
      downloadPath = dataAsJson.getString("localStorageFolder");
      downloadContentDirectory = new File(downloadPath);
    } catch (JSONException e) {
      Logger.error(DownloadUtil.class.getSimpleName(), Log.getStackTraceString(e));
      // On bad JSON the folder falls back to the same <offline>/exoplayer folder that
      // getDownloadCache uses.
      downloadContentDirectory = new File(getOfflineDirectory(ctx), "exoplayer");
    }

    SimpleCache exoplayerDownloadCache =
        new SimpleCache(
            downloadContentDirectory,
            new NoOpCacheEvictor(),
            getDatabaseProvider(ctx)
        );

    return new DownloadManager(
        /* context= */ ctx,
        /* databaseProvider= */ getDatabaseProvider(ctx),
        /* cache= */ exoplayerDownloadCache,
        /* upstreamDataSourceFactory= */ getHttpDataSourceFactory(),
        /* executor= */ Executors.newFixedThreadPool(6));
  }

  /**
   * Parses the "captions" array of the request's JSON into (caption_path, Caption) pairs. If an
   * item fails, the pairs read before it are still returned; a missing array gives an empty list.
   */
  public static List<Pair<String, Caption>> getCaptionPairs(DownloadRequest dr) {
    List<Pair<String, Caption>> pairs = new ArrayList<>();
    try {
      JSONObject dataAsJson = new JSONObject(new String(dr.data, Charsets.UTF_8));
      JSONArray captions = dataAsJson.getJSONArray("captions");
      for (int i = 0; i < captions.length(); i++) {
        JSONObject c = captions.getJSONObject(i);
        String captionPath = c.getString("caption_path");
        Caption caption = Caption.Companion.fromJSON(c.getJSONObject("caption_info"));
        pairs.add(new Pair<>(captionPath, caption));
      }
    } catch (JSONException e) {
      Logger.error(DownloadUtil.class.getSimpleName(), Log.getStackTraceString(e));
    }
    return pairs;
  }

  /**
   * Same parse as getCaptionPairs, keeping only the paths; on a JSON error it returns the paths
   * read so far.
   */
  public static List<String> getCaptionPaths(DownloadRequest dr) {
    final List<String> paths = new ArrayList<>();
    try {
      JSONObject dataAsJson = new JSONObject(new String(dr.data, Charsets.UTF_8));
      JSONArray captions = dataAsJson.getJSONArray("captions");
      for (int i = 0; i < captions.length(); i++) {
        paths.add(captions.getJSONObject(i).getString("caption_path"));
      }
    } catch (JSONException e) {
      Logger.error(DownloadUtil.class.getSimpleName(), Log.getStackTraceString(e));
    }
    return paths;
  }

  /**
   * Deletes <offline>/cache and its index only if the LRU cache was opened in this process. The
   * open cache is released first, and the next getLruCache opens a new one.
   */
  public static synchronized void clearCache(Context ctx) {
    if (lruCache != null) {
      File cacheDirectory = new File(getOfflineDirectory(ctx), "cache");
      // The cache is released and nulled before its folder and index are deleted, so the next
      // getLruCache opens a fresh instance on the empty folder.
      lruCache.release();
      lruCache = null;
      SimpleCache.delete(cacheDirectory, getDatabaseProvider(ctx));
    }
  }

  /**
   * The tracker is built after the manager because it takes the manager; both share the one
   * upstream factory.
   */
  public static synchronized void initDownloadManager(Context ctx) {
    if (downloadManager == null) {
      downloadManager =
          new DownloadManager(
              /* context= */ ctx,
              /* databaseProvider= */ getDatabaseProvider(ctx),
              /* cache= */ getDownloadCache(ctx),
              /* upstreamDataSourceFactory= */ getHttpDataSourceFactory(),
              /* executor= */ Executors.newFixedThreadPool(6));
      downloadTracker = new DownloadTracker(ctx, getHttpDataSourceFactory(), downloadManager);
    }
  }

  /**
   * Builds a read-only data source factory chain: the secondary cache (if any), then the download
   * cache, then the LRU cache, then the network.
   */
  public static synchronized DataSource.Factory buildCacheDataSourceFactory(Context context) {
    // The application context is used because the caches built below are kept in static fields.
    context = context.getApplicationContext();
    String secondaryCacheRootString = getSecondaryDownloadPath(context);
    // An empty value or one containing "none" means no secondary folder, so the chain starts at
    // the download cache.
    if (!secondaryCacheRootString.isEmpty()
        && !secondaryCacheRootString.contains("none")) { // build secondary cache
      synchronized (DownloadUtil.class) {
        if (secondaryCache == null) {
          File secondaryCacheRoot = new File(secondaryCacheRootString);
          secondaryCache = new SimpleCache(
              secondaryCacheRoot,
              new NoOpCacheEvictor(),
              getDatabaseProvider(context)
          );
        }
      }
    }

    SimpleCache downloadCache = getDownloadCache(context);
    SimpleCache lruCache = getLruCache(context);
    // A null write sink makes each layer read-only, so nothing fetched here is stored. With
    // FLAG_IGNORE_CACHE_ON_ERROR, a cache read error makes the request bypass that cache and read
    // from its upstream instead.
    CacheDataSource.Factory lruCacheDataSourceFactory = new CacheDataSource.Factory()
        .setCache(lruCache)
        .setCacheWriteDataSinkFactory(null)
        .setUpstreamDataSourceFactory(new SchemeRoutingDataSource.Factory())
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR); // instead simply ignore cache on error and proceed
    // A miss in the download cache falls through to the LRU layer, and a miss there falls through
    // to the network.
    CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
        .setCache(downloadCache)
        .setCacheWriteDataSinkFactory(null)
        .setUpstreamDataSourceFactory(lruCacheDataSourceFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR); // instead simply ignore cache on error and proceed

    // The static field is checked rather than the path, so a secondary cache opened by an earlier
    // call stays at the front of the chain.
    if (secondaryCache != null) {
      return new CacheDataSource.Factory()
          .setCache(secondaryCache)
          .setCacheWriteDataSinkFactory(null)
          .setUpstreamDataSourceFactory(cacheDataSourceFactory)
          .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    return cacheDataSourceFactory;
  }

  public static synchronized DatabaseProvider getDatabaseProvider(Context ctx) {
    if (databaseProvider == null) {
      databaseProvider = new StandaloneDatabaseProvider(ctx);
    }
    return databaseProvider;
  }

  public static synchronized SimpleCache getDownloadCache(Context ctx) {
    if (downloadCache == null) {
      // NoOpCacheEvictor never removes content, so downloads stay until they are removed
      // explicitly.
      File downloadContentDirectory = new File(getOfflineDirectory(ctx), "exoplayer");
      downloadCache =
          new SimpleCache(
              downloadContentDirectory,
              new NoOpCacheEvictor(),
              getDatabaseProvider(ctx)
          );
    }
    return downloadCache;
  }

  public static synchronized File getOfflineDirectory(Context context) {
    if (offlineDirectory == null) {
      // getExternalFilesDir returns null when shared storage is unavailable; internal files
      // storage is used then. The folder chosen on the first call is kept for the life of the
      // process.
      File externalDir = context.getExternalFilesDir(null);
      String dirPath;
      if (externalDir != null) {
        dirPath = externalDir.getPath();
      } else {
        dirPath = context.getFilesDir().getPath();
      }
      offlineDirectory = new File(dirPath + File.separator + "offlineVdos");
    }
    return offlineDirectory;
  }

  public static synchronized DownloadManager getDownloadManager(Context ctx) {
    initDownloadManager(ctx);
    return downloadManager;
  }

  /**
   * downloadTracker must already exist, for example through getDownloadManager. A custom helper
   * class needs a public (Context, String) constructor. If that fails, the base helper on
   * "download_channel" is used.
   */
  public static synchronized VdoDownloadNotificationHelper getNotificationHelper(Context context) {
    if (notificationHelper == null) {
      Class<?> notificationHelperClass = downloadTracker.getNotificationHelperClass();
      if (notificationHelperClass != null) {
        try {
          // The constructor receives the context from the first call, and "download_channel" as
          // its second argument.
          Constructor<?> constructor = notificationHelperClass.getConstructor(Context.class, String.class);
          notificationHelper = (VdoDownloadNotificationHelper)
              constructor.newInstance(context, "download_channel");
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException |
                 InstantiationException e) {
          Logger.error(DownloadUtil.class.getSimpleName(), Log.getStackTraceString(e));
        }
      }
      if (notificationHelper == null) {
        notificationHelper = new VdoDownloadNotificationHelper(context, "download_channel");
      }
    }
    return notificationHelper;
  }

  public static synchronized DownloadTracker getDownloadTracker(Context ctx) {
    initDownloadManager(ctx);
    return downloadTracker;
  }

  /**
   * Unlike buildCacheDataSourceFactory, this factory writes what it reads into the LRU cache,
   * through a buffer of 20 * 1024 = 20,480 bytes.
   */
  public static synchronized CacheDataSource.Factory createCacheFactory(Context context) {
    context = context.getApplicationContext();
    SimpleCache lruCache = getLruCache(context);

    return new CacheDataSource.Factory()
        .setCache(lruCache)
        .setCacheWriteDataSinkFactory(new CacheDataSink.Factory().setCache(lruCache)
            .setBufferSize(20 * 1024))
        .setUpstreamDataSourceFactory(new SchemeRoutingDataSource.Factory())
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }

  public static synchronized SimpleCache getLruCache(Context context) {
    if (lruCache == null) {
      File cacheDirectory = new File(getOfflineDirectory(context), "cache");
      // 200L * 1024 * 1024 = 209,715,200 bytes; once the cache grows past this, the least recently
      // used content is removed first.
      lruCache = new SimpleCache(
          cacheDirectory,
          new LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024),
          getDatabaseProvider(context)
      );
    }
    return lruCache;
  }
}
