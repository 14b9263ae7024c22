package com.ralronia.aegis.core.request;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests run one at a time, in the order submitted, on a single background thread.
 */
public class RequestHandler implements RequestSender, Handler.Callback {
    
    public final Handler handler;
    public final HandlerThread networkThread = new HandlerThread("DefaultRH:NetworkThread");

    public static final class PendingRequest {
        public final URL url;
        public final String body;
        public final SessionFactory.SessionIdListener callback;

        public PendingRequest(URL url, String body, SessionFactory.SessionIdListener callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }
    }

    public RequestHandler(){
        networkThread.start();
        handler = new Handler(networkThread.getLooper(), this);
    }
    /**
     * send an HTTP PUT request at specified {@code url} asynchronously.
     * upon successful call {@code callback} will be invoked with the new sessionId
     * @param url the HTTP url
     * @param body the request body
     * @param callback the callback for the new sessionId
     * @throws MalformedURLException if invalid url provided
     */
    @Override
    public void sendPut(String url, String body,
                        SessionFactory.SessionIdListener callback) throws MalformedURLException {
        // The URL is parsed on the caller's thread so that MalformedURLException reaches the
        // caller instead of the network thread.
        URL uri = new URL(url);
        PendingRequest pendingRequest = new PendingRequest(uri, body, callback);
        // "what" 1 means PUT and 2 means POST. These must match the cases in handleMessage.
        handler.obtainMessage( 1, pendingRequest).
                sendToTarget();
    }

    /**
     * send an HTTP POST request at specified {@code url} asynchronously
     * @param url the HTTP url
     * @param body the request body
     * @throws MalformedURLException if invalid url provided
     */
    @Override
    public void sendPost(String url, String body) throws MalformedURLException {
        URL uri = new URL(url);
        PendingRequest pendingRequest = new PendingRequest(uri, body, null);
        handler.obtainMessage( 2, pendingRequest).
                sendToTarget();
    }

    /**
     * to configure the HTTP connection object before a request is sent. does nothing in default impl
     * @param urlConnection {@link HttpURLConnection} object to configure
     */
    public void configureConnection(HttpURLConnection urlConnection) {}

    @Override
    public void close() {
        // Messages already due are still handled. Messages sent after close are dropped.
        networkThread.quitSafely();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // An IOException ends the request here. If a PUT fails before its response is read, its
        // callback gets a null session id, as when the response cannot be read.
        switch (msg.what) {
            case 1: {
                PendingRequest request = (PendingRequest) msg.obj;
                try {
                    doPut(request.url, request.body, request.callback);
                } catch (IOException e) {
                    Log.e("DefaultRH", Log.getStackTraceString(e));
                    if (request.callback != null) {
                        request.callback.onSessionId(null);
                    }
                }
                return true;
            }

            case 2: {
                PendingRequest request = (PendingRequest) msg.obj;
                try {
                    doPost(request.url, request.body);
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
                return true;
            }

            default: {
                return false;
            }
        }
    }

    /**
     * Executes a PUT request at {@param url} with {@param body} as the payload
     * @param url Url of the request
     * @param body Message body of the request
     * @throws IOException Thrown if connection failure occurs
     */
    public final void doPut(URL url, String body, SessionFactory.SessionIdListener callback)
            throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("PUT");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        // The hook runs after the defaults, so an override can replace the method or headers.
        configureConnection(urlConnection);

        // The body is encoded with the platform default charset.
        OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
        writer.write(body);
        writer.flush();
        writer.close();
        urlConnection.connect();

        // Waits for the response status before the body is read.
        urlConnection.getResponseCode();

        if(callback != null) {
            urlConnection.getResponseMessage();
            urlConnection.getContentType();

            String sessionId;
            try {
                // The callback gets either the "session" string, or null if the body cannot be
                // read or has no such key. Exceptions thrown by the callback are caught and
                // discarded.
                String responseString = readResponse(urlConnection);
                JSONObject jsonObject = new JSONObject(responseString);
                sessionId = jsonObject.getString("session");
            } catch (IOException|JSONException e) {
                Log.getStackTraceString(e);
                try {
                    // dispatch with null sessionId
                    callback.onSessionId(null);
                } catch (Exception excep) {
                    Log.getStackTraceString(excep);
                }
                return;
            }

            try {
                callback.onSessionId(sessionId);
            } catch (Exception excep) {
                Log.getStackTraceString(excep);
            }
        }

    }

    /**
     * Executes a POST request at {@param url} with {@param body} as the payload
     * @param url Url of the request
     * @param body Message body of the request
     * @throws IOException Thrown if connection failure occurs
     */
    public final void doPost(URL url, String body) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        configureConnection(urlConnection);

        OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
        writer.write(body);
        writer.flush();
        writer.close();
        urlConnection.connect();

        urlConnection.getResponseCode();
        urlConnection.getResponseMessage();
        urlConnection.getContentType();
        try {
            // The body is read and thrown away; only failures to read it are caught.
            readResponse(urlConnection);
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return;
        }
    }

    public static String readResponse(HttpURLConnection urlConnection) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedInputStream reader;
        // Any 2xx status reads the normal stream, and every other status reads the error stream.
        // Lines are joined with no separator.
        if (String.valueOf(urlConnection.getResponseCode()).startsWith("2")) {
            reader = new BufferedInputStream(urlConnection.getInputStream());
        } else {
            reader = new BufferedInputStream(urlConnection.getErrorStream());
        }
        String line;

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reader));
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } finally {
            reader.close();
        }
        return stringBuilder.toString();
    }

}
