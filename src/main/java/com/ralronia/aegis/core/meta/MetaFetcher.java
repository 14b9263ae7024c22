package com.ralronia.aegis.core.meta;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.messages.CronetProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a meta request
 */
public final class MetaFetcher {

    public final Context context;
    /**
     * All attempts, waits and retries run on this dedicated thread, so the blocking network calls
     * and sleeps never run on the caller's thread.
     */
    public final android.os.HandlerThread thread;
    public final Handler handler;

    public MetaListener listener = null;
    public int retryCount = 0;
    public long elapsedMillis = 0;

    // meta request
    public Handler callbackHandler;
    public String url;
    public String acceptLanguage;
    public Object callbackTag;

    public boolean useFallbackUrl = false;
    public boolean useVpn = true;

    public MetaFetcher(Context context) {
        this.context = context;
        thread = new HandlerThread("MF");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Request meta data for a url and a user accept language setting.
     * Request is made async, outcome is returned to the given listener.
     *
     * @param url  meta url
     * @param acceptLan  accept language
     * @param tag  tag passed back on callback, see {@link MetaListener}
     * @param listener  see {@link MetaListener}
     */
    public synchronized void request(String url, String acceptLan, Object tag, MetaListener listener) {
        // Results are posted back to the calling thread's looper, so request must be called from a
        // thread that has a Looper.
        callbackHandler = new Handler(Looper.myLooper());
        this.url = url;
        // A null accept language falls back to the default from FeatureFlags.
        this.acceptLanguage = acceptLan != null ? acceptLan : FeatureFlags.defaultAcceptLanguage(context);
        this.callbackTag = tag;
        this.listener = listener;
        // Fields are set under the lock before posting; a second request before the first finishes
        // replaces the url, tag and listener used by any later callbacks. Each request starts with
        // the full retry budget and no time spent.
        handler.post(() -> {
            retryCount = 0;
            elapsedMillis = 0;
            fetchMeta();
        });
    }

    /**
     * Makes the fetch meta request, retrying failed attempts.
     */
    public final void fetchMeta() {
        HttpURLConnection con = null;
        long start = System.currentTimeMillis();
        Context context = this.context;
        // 12 s gives timeoutMs 12000, used both as the connect timeout and as the length of one
        // attempt slot.
        int tryForSeconds = 12 ;
        int timeoutMs = Math.round(tryForSeconds * 1000f);

        int responseCode = -1;

        // Captured per attempt; changes to useVpn after a failure take effect on the next attempt.
        boolean vpn = useVpn;

        long timeRemaining = timeoutMs; // time left for this attempt

        try {
            // url itself is rewritten, so once the fallback host is chosen every later attempt
            // keeps using it.
            if (useFallbackUrl) {
                url = url.replace("https://dev.vendor.example/api/meta/", "https://meta.vendor.example/api/meta/");
            }
            URL urlObj = new URL(url);

            Logger.setup(context, vpn);

            if (vpn) {
                con = (HttpURLConnection) CronetProvider
                        .Companion.getInstance(context)
                        .getEngine()
                        .openConnection(urlObj); //using url with cronet
            }
            else {
                con = (HttpURLConnection) urlObj.openConnection();
            }
            con.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Language", acceptLanguage);
            con.setConnectTimeout(timeoutMs);

            // Sends the request; a failure here, or any exception in this try block, goes to the
            // catch path.
            responseCode = con.getResponseCode();

            // network request is done - proceed for response processing

            Logger.debug("MF", "resp code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(con.getInputStream());
                // Parsing is only for logging; a body that is not JSON is still delivered
                // unchanged.
                try {
                    JSONObject resp = new JSONObject(response);
                    Logger.debug("MF", "resp: " + "\n" + resp.toString(2));
                } catch (JSONException | NullPointerException e) {
                    Logger.debug("MF", "resp " + response);
                }

                long elapsedTime = System.currentTimeMillis() - start;

                // elapsedMillis adds up time spent inside attempts across retries; sleeps between
                // attempts are not counted, since start is reset on each attempt.
                this.elapsedMillis += elapsedTime;

                final int receivedRespCode = responseCode;
                final long totalElapsed = this.elapsedMillis;
                // Callbacks run under the instance lock, so stop cannot clear the listener
                // mid-callback; a null listener means the result is dropped.
                callbackHandler.post(() -> {
                    synchronized (this) {
                        if (listener != null) {
                            listener.onMetaReceived(callbackTag, receivedRespCode, response, totalElapsed, this.url, acceptLanguage);
                        }
                    }
                });
                return;
            }

            Logger.error("MF", "meta failed: " + responseCode);
            // these client errors are not retried
            if (responseCode >= 400 && responseCode <= 404) retryCount = 5;

            long elapsedTime = System.currentTimeMillis() - start;

            this.elapsedMillis += elapsedTime;


            // Pads each failed attempt to the 12 s slot; for example, an attempt failing after
            // 3000 ms sleeps 9000 ms before the next.
            timeRemaining = Math.max(0, timeRemaining - elapsedTime);  // wait out the rest of this attempt

            // Gives up after five retries or 60 s of accumulated request time; retryCount is reset
            // so a later request starts counting from zero.
            if (retryCount >= 5 || elapsedMillis >= 60_000L) {
                // An error answer may have no body: there is no stream to read then.
                String response = con.getErrorStream() != null ? readStream(con.getErrorStream()) : null;
                final int failedRespCode = responseCode;
                callbackHandler.post(() -> {
                    synchronized (this) {
                        if (listener != null) {
                            listener.onMetaNotReceived(callbackTag, failedRespCode, response, null, this.url, acceptLanguage);
                        }
                    }
                });
                retryCount = 0;
                return;
            } else {
                // retry
                if (responseCode >= 400 && responseCode < 600) {

                }else{
                    // Only non-4xx/5xx responses change transport: the first turns off Cronet, and
                    // a failure with Cronet already off switches to the fallback host.
                    if(!useVpn) {
                        useFallbackUrl = true;
                    }
                    useVpn = false;
                }

                final int failedRespCode = responseCode;
                final String failedUrl = url;
                // Read after the switch above, so this flag reports the transport for the next
                // attempt, not the one that failed.
                final boolean failedVpn = useVpn;
                callbackHandler.post(() -> {
                    synchronized (this) {
                        if (listener != null) {
                            listener.onMetaUrlFailed(callbackTag, failedRespCode, failedUrl, failedVpn);
                        }
                    }
                });

                retryCount++;
                // Retries by recursion on the same thread after waiting out the slot; each retry
                // adds a stack frame.
                Thread.sleep(timeRemaining);
                fetchMeta();
                return;
            }
        } catch (Exception e) {
            // Exceptions are retried immediately without the slot wait, up to five times, each one
            // moving first off Cronet and then to the fallback host.
            if (retryCount < 5) {
                final int fFailedRespCode = responseCode;
                final String fFailedUrl = url;
                // Captured before the switch below, so here the flag reports the transport of the
                // failed attempt, unlike the HTTP-failure path.
                final boolean fVpn = useVpn;
                callbackHandler.post(() -> {
                    synchronized (this) {
                        if (listener != null) {
                            listener.onMetaUrlFailed(callbackTag, fFailedRespCode, fFailedUrl, fVpn);
                        }
                    }
                });

                retryCount++;
                if(!useVpn) {
                    useFallbackUrl = true;
                }
                useVpn = false;
                // The nested retry runs before this error is logged, so the log entry appears only
                // after the later attempts finish.
                fetchMeta();
                Logger.error("MF", "error: " + e + "\n" + Log.getStackTraceString(e));
                return;
            } else {
                Logger.error("MF", "error: " + e + "\n" + Log.getStackTraceString(e));
                final int fFailedRespCode = responseCode;
                callbackHandler.post(() -> {
                    synchronized (this) {
                        if (listener != null) {
                            // The final failure reports the exception with a null response body.
                            listener.onMetaNotReceived(callbackTag, fFailedRespCode, null, e, this.url, acceptLanguage);
                        }
                    }
                });
                return;
            }
        } finally {
            // The attempt's connection is done with, whether it succeeded, failed or threw.
            if (con != null) con.disconnect();
        }


    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab"; the reader and stream are
     * closed after reading.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        bufferedReader.close();
        return stringBuilder.toString();
    }


    /**
     * Release resources for this instance.
     * Call after the meta request is finished and no longer required.
     */
    // synchronized with the listener callbacks
    public synchronized void stop() {
        // Clearing the listener under the lock drops pending results; quit discards queued work
        // but does not interrupt an attempt already running.
        listener = null;
        thread.quit();
    }

    /**
     * Listener for receiving meta request outcome, callbacks made on the requesting thread's looper.
     */
    public interface MetaListener {
        /**
         * Called after a successful meta request.
         *
         * @param callbackTag  meta request tag
         * @param responseCode  returned response code
         * @param response  response data string
         * @param elapsedTime  request time taken in ms
         * @param otp request otp string
         * @param acceptLanguage  accept language of the request
         */
        void onMetaReceived(Object callbackTag, int responseCode, String response, long elapsedTime, String otp, String acceptLanguage);

        /**
         * Called if meta request could not be successfully made.
         *
         * @param callbackTag  meta request tag
         * @param responseCode  returned response code
         * @param response  may contain response string if received with error
         * @param throwable  may contain exception in case of request failure
         * @param otp  request otp string
         * @param acceptLanguage  accept language of the request
         */
        void onMetaNotReceived(Object callbackTag, int responseCode, String response, Throwable throwable, String otp, String acceptLanguage);

        void onMetaUrlFailed(Object callbackTag, int responseCode, String url, boolean vpn);
    }

}
