package com.ralronia.aegis.core.meta;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL on a private worker thread and reports back on the thread that called start. Each
 * instance starts its own HandlerThread in the constructor, runs one request on it and quits it
 * once that request has ended; a further start runs on a loader of its own.
 */
public final class HttpDataLoader {
    public Handler callbackHandler;
    public Object tag;
    public String url;
    public HttpMethod method;
    public ResponseListener listener = null;
    public int retryCount = 0;
    public long elapsedTime = 0L;
    public final Handler workerHandler;

    public interface ResponseListener {
        void onError(Object tag, int codeResponse, String url);

        void onException(Object tag, int codeResponse, String bodyResponse, Throwable exception, String url);

        void onSuccess(Object tag, int codeResponse, String bodyResponse, long timeTaken, String url);
    }

    public enum HttpMethod {
        POST("POST"),
        GET("GET");

        public final String verb;

        HttpMethod(String verb) {
            this.verb = verb;
        }
    }

    public HttpDataLoader(Context context) {
        HandlerThread handlerThread = new HandlerThread("DF");
        handlerThread.start();
        this.workerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Must be called on a thread that has a Looper, because every listener callback is posted to
     * that thread. The method is synchronized on the loader, as the callback runnables are. A
     * loader already started hands the request to a new loader, so each request keeps its own url,
     * listener and retry budget.
     */
    public synchronized void start(String url, HttpMethod httpMethod, Object tag, ResponseListener responseListener) {
        if (this.callbackHandler != null) {
            new HttpDataLoader(null).start(url, httpMethod, tag, responseListener);
            return;
        }
        this.callbackHandler = new Handler(Looper.myLooper());
        this.url = url;
        this.method = httpMethod;
        this.tag = tag;
        this.listener = responseListener;
        this.workerHandler.post(new TaskRunnable(this, 0));
    }

    /**
     * Runs the request on the worker thread. Failed attempts are retried up to twice while the
     * accumulated time stays below a minute; 400-404 responses are not retried.
     */
    public final void performRequest() {
        int responseCode = -1;
        Exception e;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // 30000 ms. It serves as the connect and read timeouts and also sets the spacing between
            // retry attempts.
            int timeout = Math.round(30000.0f);
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
            httpURLConnection.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
            httpURLConnection.setRequestMethod(this.method.verb);
            httpURLConnection.setConnectTimeout(timeout);
            httpURLConnection.setReadTimeout(timeout);
            responseCode = httpURLConnection.getResponseCode();
            Logger.debug("DF", "resp code " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String body = readStream(httpURLConnection.getInputStream());
                try {
                    // Pretty-printing only affects the log. A body that is not a JSON object falls
                    // back to a raw log line.
                    Logger.debug("DF", "resp: \n" + new JSONObject(body).toString(2));
                } catch (JSONException | NullPointerException unused) {
                    Logger.debug("DF", "resp " + body);
                }
                long duration = System.currentTimeMillis() - currentTimeMillis;
                // The success time includes earlier failed attempts. For example, a 1500 ms
                // failure followed by a 500 ms success reports 2000 ms.
                long totalTime = this.elapsedTime += duration;
                this.callbackHandler.post(new SuccessCallbackRunnable(this, responseCode, body, totalTime, 0));
                return;
            }
            Logger.error("DF", "Data failed: " + responseCode);
            // Codes 400 to 404 push retryCount to the limit, so the check below reports the error
            // at once without retrying.
            if (responseCode >= 400 && responseCode <= 404) {
                this.retryCount = 2;
            }
            long duration = System.currentTimeMillis() - currentTimeMillis;
            // Only request time accumulates here. The sleeps are not counted toward the 60 s
            // budget.
            this.elapsedTime += duration;
            // Pads each attempt to 30 s from its start. A 2000 ms failure waits 28000 ms, and an
            // attempt longer than 30 s waits 0.
            long max = Math.max(0L, timeout - duration);
            // retryCount starts at 0, so there are at most two retries (three attempts). onError
            // is posted before each retry.
            if (this.retryCount < 2 && this.elapsedTime < 60000L) {
                String url = this.url;
                this.callbackHandler.post(new ErrorCallbackRunnable(this, responseCode, url, 0));
                this.retryCount++;
                Thread.sleep(max);
                performRequest();
                return;
            }
            // After the last attempt, the server's error body is delivered through onException
            // with a null throwable.
            String errorBody = readStream(httpURLConnection.getErrorStream());
            this.callbackHandler.post(new FailureCallbackRunnable(this, responseCode, errorBody, null, 0));
            // Reset to the full retry budget; a later start runs on a loader of its own.
            this.retryCount = 0;
            return;
        } catch (Exception exception) {
            e = exception;
        }
        // Retries at once without sleeping. Once the limit is reached, the exception goes to
        // onException with the last response code read, or -1 if none was read.
        if (this.retryCount < 2) {
            String str2 = this.url;
            this.callbackHandler.post(new ErrorCallbackRunnable(this, responseCode, str2, 0));
            this.retryCount++;
            performRequest();
            Logger.error("DF", "error: " + e + "\n" + Log.getStackTraceString(e));
        } else {
            Logger.error("DF", "error: " + e + "\n" + Log.getStackTraceString(e));
            this.callbackHandler.post(new FailureCallbackRunnable(this, responseCode, null, e, 0));
        }
    }

    /**
     * Lines are concatenated without separators, so "a\nb" becomes "ab". The reader is closed once
     * the end of the stream is reached.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String readLine = bufferedReader.readLine();
            if (readLine != null) {
                sb.append(readLine);
            } else {
                bufferedReader.close();
                return sb.toString();
            }
        }
    }
}
