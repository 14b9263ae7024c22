package com.ralronia.aegis.core.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is used to get Meta response in the form of {@link String}
 * from a resource specified by an (HTTP) URL asynchronously.
 */

public final class MetaFetcher {

    /**
     * This Listener interface is used to provide the callbacks from {@link MetaFetcher}.
     * Note that all callbacks are invoked on the thread on which {@link #start(String, Object, Listener)};
     * was called.
     */

    public interface Listener {
        /**
         * This is called when the asynchronous fetch is complete.
         * @param tag supplied in the {@link #start(String, Object, Listener)}
         * @param responseCode a response code corresponding to {@link HttpURLConnection}
         * @param data equivalent to response string if {@code responseCode} is {@link HttpURLConnection#HTTP_OK}
         */
        void onResponse(Object tag, int responseCode, String data);

        /**
         * This is called whenever the asynchronous fetch fails.
         * @param tag supplied in the {@link #start(String, Object, Listener)}
         * @param responseCode a response code corresponding to {@link HttpURLConnection}, or -1 if none was received
         * @param message equivalent to the response string
         * @param error exception occurred during an error such as connection failure, timeout, etc.
         * May be {@code null}
         */
        void onFailure(Object tag, int responseCode, String message, Throwable error);
    }

    /**
     * Each instance has one worker thread, which quits once its fetch has run. After cancel()
     * quits it, fetches posted by start() never run.
     */
    public final HandlerThread workerThread;
    public final Handler workerHandler;
    public Handler callbackHandler;
    public String url;
    public Object requestTag;
    public Listener listener = null;

    /**
     * Starts the worker thread on which requests are run.
     */
    public MetaFetcher() {
        workerThread = new HandlerThread("MF");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * This method fetches the response from a resource at {@code url} just as a
     * normal HTTP request and invokes the {@code listener} when complete.
     * The caller should make sure that only a single fetch be requested using
     * a particular instance. The calling thread should have a {@link Looper}.
     * @param url the resource URL
     * @param tag an identifier which will be simply passed back via
     * {@link Listener#onResponse(Object, int, String)}
     * @param listener an optional {@link Listener} to listen to the completion
     */
    public synchronized void start(String url, Object tag, Listener listener) {
        // This is replaced on every start(), together with url, tag and listener. A second start()
        // therefore takes over the callbacks of a fetch that is still pending.
        callbackHandler = new Handler(Looper.myLooper());

        this.url = url;
        this.requestTag = tag;
        this.listener = listener;

        // Only the task is queued. url is read when the task runs, and tag and listener are read
        // when the result is delivered.
        workerHandler.post(new FetchTask(this));
    }

    /**
     * If the caller is no longer interested in the request,
     * this may be invoked to suppress the callbacks via {@link Listener}.
     */
    public synchronized void cancel() {
        // Deliveries take the same lock, so once this returns, no callback reaches the old
        // listener. quit() drops fetches that have not started, but a fetch already running still
        // posts its delivery, and that delivery finds no listener.
        listener = null;
        workerThread.quit();
    }

    /**
     * Runs on the worker thread and posts one callback. On 200 it posts success with the body. Any
     * other code posts failure with the error body. An IOException or IllegalArgumentException
     * posts failure with the exception and the last code, which is -1 if no response arrived.
     */
    public static void doFetch(MetaFetcher fetcher) {
        /* do this operation on the thread of handler */
        int httpResponseCode = -1;
        String response;
        Exception error = null;
        try {
            URL callUrl = new URL(fetcher.url);
            final HttpURLConnection conn = (HttpURLConnection) callUrl.openConnection();
            // Every meta request identifies the SDK through this header.
            conn.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
            conn.setRequestMethod("GET");

            // This sends the request and waits for the status. If it throws, the code stays at -1.
            httpResponseCode = conn.getResponseCode();

            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                response = readStream(inputStream);

                /* post the callback to sdk thread */
                fetcher.callbackHandler.post(new SuccessDelivery(fetcher, httpResponseCode, response));

            } else {
                Log.e("MF", "meta failed: " + httpResponseCode);

                InputStream inputStream = conn.getErrorStream();
                // An error answer may have no body: there is no stream to read then.
                response = inputStream != null ? readStream(inputStream) : null;

                /* post the callback to sdk thread */
                fetcher.callbackHandler.post(new FailureDelivery(fetcher, httpResponseCode, response, null));
            }

        } catch (IOException | IllegalArgumentException e) {
            error = e;
        }

        if (error != null) {
            Log.e("MF", "error: " + error.toString() + "\n" + Log.getStackTraceString(error));
            /* post the failure callback to sdk thread */
            fetcher.callbackHandler.post(new FailureDelivery(fetcher, httpResponseCode, null, error));
        }
    }

    /**
     * Lines are joined with no separator, so "a\nb" becomes "ab". Bytes are decoded with the
     * platform default charset.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer data = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            data.append(line);
        }
        reader.close();
        return data.toString();
    }

    public static final class FetchTask implements Runnable {

        public final MetaFetcher fetcher;

        public FetchTask(MetaFetcher fetcher) {
            this.fetcher = fetcher;
        }

        @Override
        public void run() {
            /* do this operation on the thread of worker handler */
            try {
                // Runtime exceptions from the fetch are turned into a failure callback with code
                // -1. One example is the ClassCastException thrown for a non-HTTP URL.
                doFetch(fetcher);
            } catch (RuntimeException e) {
                Log.e("MF", Log.getStackTraceString(e));
                fetcher.callbackHandler.post(new FailureDelivery(fetcher, -1, null, e));
            } finally {
                // one instance serves one fetch
                fetcher.workerThread.quitSafely();
            }
        }
    }

    public static final class SuccessDelivery implements Runnable {

        public final MetaFetcher fetcher;
        public final int code;
        public final String body;

        public SuccessDelivery(MetaFetcher fetcher, int code, String body) {
            this.fetcher = fetcher;
            this.code = code;
            this.body = body;
        }

        @Override
        public void run() {
            /* do this operation on the thread of callback handler */
            synchronized (fetcher) {
                Listener listener = fetcher.listener;
                if (listener != null) {
                    listener.onResponse(fetcher.requestTag, code, body);
                }
            }
        }
    }

    public static final class FailureDelivery implements Runnable {
        public final MetaFetcher fetcher;
        public final int code;
        public final String body;
        public final Exception error;

        public FailureDelivery(MetaFetcher fetcher, int code, String body, Exception error) {
            this.fetcher = fetcher;
            this.code = code;
            this.body = body;
            this.error = error;
        }

        @Override
        public void run() {
            /* do this operation on the thread of callback handler */
            synchronized (fetcher) {
                Listener listener = fetcher.listener;
                if (listener != null) {
                    listener.onFailure(fetcher.requestTag, code, body, error);
                }
            }
        }
    }
}
