/*
 * Fetches DRM licenses for the player. A key request is either passed to the delegate callback or,
 * when wrapped, turned into a JSON token body and POSTed over TLS, first to the wrapped-params URL
 * and then to each fallback URL in turn. This stops once a URL answers 200 or the server returns
 * an error code. The base64 license field of the reply becomes the key response, and the listener
 * gets the raw reply and the timing. Provisioning always goes to the delegate. Request and parsing
 * failures leave as a MediaDrmCallbackException around a DrmRequestException, whose fatal flag
 * DrmLoadErrorPolicy reads to decide whether the loader retries.
 */
package com.ralronia.aegis.core.playback;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.config.Payload;
import com.ralronia.aegis.core.integrity.IntegrityHelper;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.LicenseConfig;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessage;
import com.ralronia.aegis.core.messages.ErrorMsgProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VdoDrmCallback implements MediaDrmCallback {

    public final Resources resources;
    public final String contentId;
    /**
     * When true, every key request fails at once with KeysExpiredException, before the delegate or
     * any license server is reached.
     */
    public final boolean tokenRequired;
    /**
     * Used as it stands as the first license URL, and combined with each fallbackUrls entry by
     * Logger.fallbackUrl for the later attempts; it must be non-empty when wrapped.
     */
    public final String wrappedParams;
    /**
     * One extra license attempt per entry, in list order; it must not be null when wrapped, since
     * requestLicenseWithRetry reads its size.
     */
    public final ArrayList<String> fallbackUrls;
    /**
     * When false, key requests go straight to delegate and the token and URL fields are not used.
     */
    public final boolean wrapped;
    public final String authToken;
    public final String deviceId;
    public final String otp;
    /**
     * Must be non-null when wrapped; its integrity config, when present and non-empty, triggers an
     * integrity check whose result goes into the token.
     */
    public final LicenseConfig tokenParams;
    /**
     * Reported to the listener with each key response; the shorter constructor always sets it to
     * null.
     */
    public final String licenseId; // license id or null
    /**
     * The only mutable field; it goes into every token built and is left null by the shorter
     * constructor.
     */
    public String sessionToken = null;
    public final Payload tokenProvider;

    /**
     * Handles every provisioning request, and key requests when not wrapped.
     */
    public final MediaDrmCallback delegate;

    /**
     * Optional; it is skipped when null.
     */
    public final KeyRequestListener listener;

    /**
     * Builds a callback with no session token and no license id; otherwise it matches the longer
     * constructor.
     */
    public VdoDrmCallback(Resources resources,
                          String contentId,
                          boolean tokenRequired,
                          boolean wrapped,
                          String authToken,
                          String deviceId,
                          String otp,
                          LicenseConfig tokenParams,
                          String wrappedParams,
                          ArrayList<String> fallbackUrls,
                          MediaDrmCallback delegate,
                          KeyRequestListener listener,
                          Payload tokenProvider) {
        // Wrapped mode needs wrappedParams, because it is the first license URL; Logger.isEmpty
        // decides what counts as empty.
        if (wrapped && Logger.isEmpty(wrappedParams)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.resources = resources;
        this.contentId = contentId;
        this.tokenRequired = tokenRequired;
        this.wrapped = wrapped;
        this.wrappedParams = wrappedParams;
        this.fallbackUrls = fallbackUrls;
        this.authToken = authToken;
        this.deviceId = deviceId;
        this.otp = otp;
        this.tokenParams = tokenParams;
        this.delegate = delegate;
        this.listener = listener;
        this.licenseId = null;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Same as the shorter constructor, but also keeps the given sessionToken and licenseId.
     */
    public VdoDrmCallback(Resources resources,
                          String contentId,
                          boolean tokenRequired,
                          boolean wrapped,
                          String authToken,
                          String deviceId,
                          String otp,
                          LicenseConfig tokenParams,
                          String wrappedParams,
                          ArrayList<String> fallbackUrls,
                          MediaDrmCallback delegate,
                          KeyRequestListener listener,
                          String sessionToken,
                          String licenseId,
                          Payload tokenProvider) {
        if (wrapped && Logger.isEmpty(wrappedParams)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.resources = resources;
        this.contentId = contentId;
        this.tokenRequired = tokenRequired;
        this.wrapped = wrapped;
        this.wrappedParams = wrappedParams;
        this.fallbackUrls = fallbackUrls;
        this.authToken = authToken;
        this.deviceId = deviceId;
        this.otp = otp;
        this.tokenParams = tokenParams;
        this.delegate = delegate;
        this.listener = listener;
        this.sessionToken = sessionToken;
        this.licenseId = licenseId;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Records which request failed and, for license server replies, the HTTP status and the
     * server's error code and message.
     */
    public static class DrmRequestException extends IOException {
        public final RequestType type;
        /**
         * Server error code read from a 403 body, or -1 when none was read;
         * requestLicenseWithRetry stops trying fallbacks for any value other than -1.
         */
        public final int ec;
        public final String msg;
        public final int responseCode;
        public final boolean fatal;

        /**
         * For failures with no server reply: the code and status are both -1, so fatal is true.
         */
        public DrmRequestException(RequestType type, Exception cause) {
            this(type, -1, null, -1, cause);
        }

        public DrmRequestException(RequestType type, int errorCode, String message, int responseCode, Exception cause) {
            super(cause);
            this.type = type;
            this.ec = errorCode;
            this.msg = message;
            this.responseCode = responseCode;
            // Example: a 403 reply carrying code 2013 gives fatal false, so DrmLoadErrorPolicy
            // returns TIME_UNSET; a 500 reply keeps code -1, so fatal is true and the default
            // retry logic applies.
            this.fatal = errorCode <= 0;
        }

        /**
         * A TLS handshake failure is tagged as a key request and marked not fatal, so
         * DrmLoadErrorPolicy does not retry it.
         */
        public DrmRequestException(SSLHandshakeException cause) {
            super(cause);
            this.type = RequestType.KEY;
            this.ec = -1;
            this.msg = null;
            this.responseCode = -1;
            this.fatal = false;
        }
    }

    /**
     * Default retry behaviour, except for DrmRequestExceptions that are not fatal.
     */
    public static final class DrmLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {

        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            IOException exception = loadErrorInfo.exception;
            // A non-fatal DrmRequestException returns TIME_UNSET, which tells the loader not to
            // retry and to report the error instead.
            if ((exception instanceof DrmRequestException) && !((DrmRequestException) exception).fatal) {
                return C.TIME_UNSET;
            }
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }

    /**
     * No real HTTP request stands behind these errors, so the DataSpec and redirect URI are
     * Uri.EMPTY, the headers are empty and the bytes loaded are 0; the given exception becomes the
     * cause.
     */
    public static MediaDrmCallbackException toDrmError(Exception ex) {
        return new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, new HashMap<>(),
                0L, ex);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest)
            throws MediaDrmCallbackException {

        IntegrityHelper integrityHelper = null;
        LicenseConfig licenseTokenParams = tokenParams;

        // Checked before anything else, including the unwrapped path, so no network call is made.
        if (tokenRequired) {
            throw toDrmError(new KeysExpiredException());
        }

        try {

            // Unwrapped key requests pass through unchanged; a MediaDrmCallbackException from the
            // delegate is an IOException but not a DrmRequestException, so the second catch wraps
            // it as a KEY failure.
            if (!wrapped) {
                return delegate.executeKeyRequest(uuid, keyRequest);
            }
            //getting metadata and integrity data in callback
            final JSONObject request = new JSONObject();
            final String response;
            IntegrityResult integrityResult = null;
            long start = 0;

            // The integrity check runs only for a present, non-empty integrity config; otherwise
            // integrityResult stays null and is passed to Logger.buildToken that way.
            if (licenseTokenParams.getIntegrityConfig() != null && !licenseTokenParams.getIntegrityConfig().isEmpty()) {
                integrityHelper = new IntegrityHelper(licenseTokenParams);
                integrityResult = integrityHelper.fetchResult();
            }

            // The DRM key request bytes go into the token, so the body sent is a JSON object with
            // the single field token.
            request.put("token", Logger.buildToken(contentId, authToken, deviceId, otp, sessionToken,
                    integrityResult, keyRequest.getData(), tokenProvider));

            String body = request.toString();
            // Computed before the POST so it is ready for the listener report.
            String deviceInfo = Logger.encodeDeviceInfo(deviceId);
            // Timing starts after the token is built, so keyRequestDuration covers only the
            // license POSTs, including every fallback attempt.
            start = System.currentTimeMillis();
            response = requestLicenseWithRetry(body);

            long keyRequestDuration = System.currentTimeMillis() - start;
            KeyRequestListener listener = this.listener;
            if (listener != null) {
                // offline is false on this path, and the listener is called before the reply is
                // parsed, so it also sees replies that then fail to parse.
                listener.onKeyResponse(
                        false, deviceInfo, licenseId, response, keyRequestDuration);
            }

            //license extraction
            JSONObject responseObject = new JSONObject(response);
            String licenseStr = responseObject.getString("license");
            // The reply must be JSON with a base64 string field license; a missing field raises
            // JSONException, which the second catch wraps as a KEY failure.
            return Base64.decode(licenseStr, Base64.NO_WRAP);

        } catch (DrmRequestException e) {
            // Server errors from postRequest are wrapped as they are, keeping their code, status
            // and message; this catch has to precede the IOException one because
            // DrmRequestException is an IOException.
            throw toDrmError(e);
        } catch (IOException | JSONException | CertificateException | NoSuchAlgorithmException |
                 KeyStoreException | KeyManagementException e) {
            //license call failure handling
            DrmRequestException ex;
            // SSLHandshakeException is also an IOException, so it is singled out here to get the
            // non-fatal handshake constructor.
            if (e instanceof SSLHandshakeException) {
                ex = new DrmRequestException((SSLHandshakeException) e);
            } else {
                ex = new DrmRequestException(RequestType.KEY, e);
            }
            throw toDrmError(ex);
        }
    }

    public interface KeyRequestListener {
        void onKeyResponse(boolean offline, String deviceInfoEncoded, String offlineLicenseId,
                           String responseMessage, long keyRequestDuration);
    }

    /**
     * Provisioning always uses delegate, and every failure is tagged PROVISION.
     */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        //provision call failure handling
        try {
            return delegate.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException e) {
            DrmRequestException ex = new DrmRequestException(RequestType.PROVISION, e);
            // The delegate's request details are kept, and only the cause is replaced by a
            // PROVISION DrmRequestException with code -1, which makes it fatal.
            MediaDrmCallbackException e2 = new MediaDrmCallbackException(
                    e.dataSpec, e.uriAfterRedirects, e.responseHeaders, e.bytesLoaded, ex);
            throw e2;
        } catch (Exception e) {
            RequestType requestType = RequestType.PROVISION;
            DrmRequestException ex = new DrmRequestException(requestType, e);
            // Any other exception, runtime ones included, is wrapped with empty request details.
            throw toDrmError(ex);
        }
    }


    /**
     * POSTs the JSON body to one license URL and returns the reply text on status 200; any other
     * status throws a DrmRequestException carrying that status.
     */
    public String postRequest(String licenseUrl, String requestBody) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        int[] certificateResId = {R.raw.vdo_certificate};
        KeyStore trustStore;
        // The trust store is loaded from a raw resource, so the connection accepts only server
        // certificates that chain to its entries rather than to the system CA set.
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(resources.openRawResource(certificateResId[0]),
                "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

        URL url = new URL(licenseUrl);
        // Hosts outside the .license.example domain get a plain IOException before any connection
        // opens; having no error code, it makes requestLicenseWithRetry move on to the next URL.
        if (url.getHost() != null && !(url.getHost()).endsWith(".license.example")) {
            // allow only the license domain
            throw new IOException("Invalid key request");
        }
        // licenseUrl must use https, because the connection is cast to HttpsURLConnection.
        HttpsURLConnection urlCon = (HttpsURLConnection) url.openConnection();

        urlCon.setDoOutput(true);
        urlCon.setRequestMethod("POST");
        urlCon.setRequestProperty("Content-Type", "application/json");
        urlCon.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
        urlCon.setSSLSocketFactory(sslContext.getSocketFactory());

        // getOutputStream already opens the connection, so the later connect call has no further
        // effect.
        OutputStreamWriter writer = new OutputStreamWriter(urlCon.getOutputStream(), "UTF-8");
        writer.write(requestBody);
        writer.flush();
        writer.close();

        urlCon.connect();

        // handle 200 separately from errors
        int responseCode = urlCon.getResponseCode();
        BufferedInputStream in = null;
        // Any 2xx status is read from the input stream and other statuses from the error stream,
        // but only exactly 200 counts as success; a 204, for example, is still thrown as an error.
        if (String.valueOf(urlCon.getResponseCode()).startsWith("2")) {
            in = new BufferedInputStream(urlCon.getInputStream());
        } else {
            in = new BufferedInputStream(urlCon.getErrorStream());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String inputLine;
        StringBuilder response = new StringBuilder();
        // readLine drops line breaks, so a multi-line reply is joined with no separator; JSON
        // parsing is not affected.
        while ((inputLine = reader.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        String resp = response.toString();
        if (responseCode == 200) {
            return resp;
        } else {
            // if responseCode not succesful, throw error with message, codes
            int errorCode = -1;
            String errorMessage = null;
            Exception cause = null;
            // Only a 403 body is parsed for a server code and message; other statuses keep code -1
            // and a null message.
            if (responseCode == 403) {
                // type: token error, extract code
                try {
                    final JSONObject responseJson = new JSONObject(resp);
                    if (responseJson.has("code")) {
                        errorCode = responseJson.getInt("code");
                    }
                    if (responseJson.has("message")) {
                        errorMessage = responseJson.getString("message");
                    }
                    // map the code to a known error message
                    ErrorMsgProvider provider = ErrorMsgProvider.peekInstance();
                    Map<Integer, ErrorMessage> errorMessageMap = new HashMap<>();
                    if (provider != null) {
                        // When a provider exists, its message replaces the server's message for
                        // any code it knows.
                        errorMessageMap.putAll(provider.getErrors());
                    }
                    if (errorMessageMap.containsKey(errorCode)) {
                        errorMessage = errorMessageMap.get(errorCode).getMessage();
                    }
                } catch (JSONException | NullPointerException ex) {
                    // A body that is not JSON, or a null map entry, becomes the cause, and the
                    // code and message already read stay in place.
                    cause = ex;
                }
            }
            // Example: a 403 carrying a code yields a non-fatal exception that stops the fallback
            // loop; a 500 yields code -1, which lets the loop try the next URL.
            throw new DrmRequestException(RequestType.KEY, errorCode, errorMessage, responseCode, cause);
        }
    }

    /**
     * Tries wrappedParams first and then one URL per fallbackUrls entry, so there are at most size
     * + 1 attempts.
     */
    public String requestLicenseWithRetry(String jsonBody) throws IOException, KeyManagementException, CertificateException, KeyStoreException, NoSuchAlgorithmException {

        List<String> tokens = fallbackUrls;
        int retriesLeft = tokens.size();
        String wrappedParams = this.wrappedParams;
        String licenseUrl;
        // Example with two fallbacks: retriesLeft starts at 2, and failures on attempts 0 and 1
        // bring it to 1 and then 0, so the loop goes on; a failure on attempt 2 makes it -1 and
        // rethrows that last error. With no fallbacks, the first failure is rethrown.
        for (int i = 0; i <= tokens.size(); i++) {
            try {
                if (i == 0) {
                    licenseUrl = wrappedParams;
                } else {
                    licenseUrl = Logger.fallbackUrl(wrappedParams, tokens.get(i - 1));
                }
                String response = postRequest(licenseUrl, jsonBody);
                return response;
            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException |
                     KeyStoreException e) {
                // A DrmRequestException carrying a server error code, meaning anything other than
                // -1, is rethrown at once and no further URLs are tried.
                if (e instanceof DrmRequestException && ((DrmRequestException) e).ec != -1) {
                    throw e;
                }
                retriesLeft--;
                if (retriesLeft < 0) {
                    throw e; // exception from last call
                }
            }
        }
        throw toDrmError(new Exception());
    }

}
