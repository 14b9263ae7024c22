/*
 * Load error policy for the media loader. It prefers excluding a failed location over a failed
 * track. It gives up at once on errors that a retry cannot cure, and otherwise retries with a
 * delay that grows by one second per error.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RetryLoadErrorPolicy implements LoadErrorHandlingPolicy {

    @Override
    public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
        // A location fallback excludes the failed location for five minutes and a track fallback
        // excludes the track for one minute; null means no fallback.
        if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_LOCATION)) {
            long blacklistDurationMs = 5 * 60 * 1000;
            return new FallbackSelection(FALLBACK_TYPE_LOCATION, blacklistDurationMs);
        } else if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_TRACK)) {
            long blacklistDurationMs = 60 * 1000;
            return new FallbackSelection(FALLBACK_TYPE_TRACK, blacklistDurationMs);
        } else {
            return null;
        }
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        if (exception instanceof ParserException
                || exception instanceof FileNotFoundException
                || exception instanceof HttpDataSource.CleartextNotPermittedException
                || exception instanceof Loader.UnexpectedLoaderException
                || DataSourceException.isCausedByPositionOutOfRange(exception)
        ) {
            return C.TIME_UNSET;
        }
        // errorCount starts at 1, so the first retry is immediate; a count of 3 gives 2000 ms, and
        // 6 or more is capped at 5000 ms.
        return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // Data type 7 gets at least six retries, every other type three.
        return dataType == 7 ? 6 : 3;
    }
}
