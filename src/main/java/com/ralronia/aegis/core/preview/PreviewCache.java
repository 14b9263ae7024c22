/*
 * Lazily builds one process-wide media3 CacheDataSource.Factory for scrub previews, backed by a
 * SimpleCache in a vdo_scrub_preview subfolder of the given directory. Reads come from cached
 * files first; missing data is fetched upstream through DefaultDataSource over HTTP and written
 * back into the cache through CacheDataSink.
 */
package com.ralronia.aegis.core.preview;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

abstract public class PreviewCache {

    public static CacheDataSource.Factory factory = null;

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public static CacheDataSource.Factory getOrCreateFactory(Context context, File baseCacheDir) {
        // Later calls return the first factory whatever context or directory they pass. Media3
        // lets only one SimpleCache use a folder at a time, so a second cache over the same folder
        // would fail.
        if (factory != null) {
            return factory;
        }
        File dir = new File(baseCacheDir, "vdo_scrub_preview");
        // This evictor never removes entries, so the preview cache is not size-limited.
        NoOpCacheEvictor evictor = new NoOpCacheEvictor();
        StandaloneDatabaseProvider standaloneDatabaseProvider = new StandaloneDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(dir, evictor, standaloneDatabaseProvider);
        CacheDataSink.Factory cacheDataSinkFactory = new CacheDataSink.Factory().setCache(cache);
        DefaultDataSource.Factory upstreamDataFactory = new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory());
        FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();
        // FLAG_IGNORE_CACHE_ON_ERROR makes a read that hits a cache error continue from upstream
        // instead of failing.
        factory = new CacheDataSource.Factory()
                .setCache(cache)
                .setCacheWriteDataSinkFactory(cacheDataSinkFactory)
                .setCacheReadDataSourceFactory(fileDataSourceFactory)
                .setUpstreamDataSourceFactory(upstreamDataFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        return factory;
    }

}
