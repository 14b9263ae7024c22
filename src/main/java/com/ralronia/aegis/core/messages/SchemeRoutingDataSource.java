/*
 * Reads media bytes through one of two wrapped Media3 sources, chosen on each open by the URI
 * scheme. http and https go to an HTTP source carrying the given user agent, and every other
 * scheme goes to a file source. open records the scheme, and read, getUri and close route by that
 * recorded value, so they follow the most recent open.
 */
package com.ralronia.aegis.core.messages;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;

import java.io.IOException;

public class SchemeRoutingDataSource extends BaseDataSource {

    public final DefaultHttpDataSource httpSource;
    public final FileDataSource fileSource;
    /**
     * Null before the first open, so close and getUri then use the file source; getScheme also
     * returns null for a URI without a scheme, which routes it to files.
     */
    public String scheme;

    public SchemeRoutingDataSource(String userAgent) {
        super(/* isNetwork= */ false);
        httpSource = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).createDataSource();
        fileSource = new FileDataSource.Factory().createDataSource();
    }

    @Override
    public void close() throws IOException {
        if ("http".equals(scheme) || "https".equals(scheme)) {
            httpSource.close();
        } else {
            fileSource.close();
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return httpSource.getUri();
        } else {
            return fileSource.getUri();
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The checks on this value are case-sensitive, so a scheme written as HTTP goes to the
        // file source.
        scheme = dataSpec.uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return httpSource.open(dataSpec);
        } else {
            return fileSource.open(dataSpec);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return httpSource.read(buffer, offset, length);
        } else {
            return fileSource.read(buffer, offset, length);
        }
    }

    /**
     * If setUserAgent is never called, userAgent is null when it reaches the HTTP source.
     */
    public static final class Factory implements DataSource.Factory {

        public String userAgent;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public SchemeRoutingDataSource createDataSource() {
            // Each call builds a new instance with its own pair of wrapped sources.
            return new SchemeRoutingDataSource(userAgent);
        }
    }
}
