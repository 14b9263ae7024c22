/*
 * Request handler that adds a Session-Type header with the value download to each connection.
 */
package com.ralronia.aegis.core.request;

import java.net.HttpURLConnection;

public class DownloadSessionConnection extends RequestHandler {

    @Override
    public void configureConnection(HttpURLConnection connection) {
        connection.setRequestProperty("Session-Type", "download");
    }
}
