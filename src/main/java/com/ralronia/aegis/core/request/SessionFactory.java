/*
 * Assembles analytics sessions for streaming playback or for downloads. Each factory method packs
 * the playback parameters into a JSON object with buildPlaybackInfo and gathers the app identifier
 * and version from the Context. It then passes these to DefaultSessionHandler or
 * DownloadSessionHandler. A further helper returns a persisted 32-character viewer id, creating
 * one on first use.
 */
package com.ralronia.aegis.core.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.ralronia.aegis.core.manifest.LocalStore;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionFactory {
    /**
     * Receives the session id parsed from a PUT response. RequestHandler passes null when the
     * request, reading or JSON parsing fails, so implementations must accept null.
     */
    public interface SessionIdListener {
        void onSessionId(String sessionId);
    }

    /**
     * wraps the session query params to generate a new analytics session and returns the same.
     * contains following data:
     * - params used for session creation: @param playbackInfo, @param otp, @param isStreaming
     * - package name (from context)
     * - device width, height (from context)
     * - debug mode flag
     * - app version (from context)
     */
   
    public static AnalyticsSession createPlaybackSession(Context context, String videoId,
                                                         String playbackInfo, String otp,
                                                         boolean isStreaming, String downloadInfo, final String theme,
                                                         boolean isDebugModeEnabled) throws AnalyticsSession.SessionException {

        // Streaming sessions pass true here, so "sourceType" becomes "streaming".
        JSONObject playbackInfoObject = buildPlaybackInfo(playbackInfo, otp, theme, isStreaming);

        // Stays an empty JSON object if anything in the block below throws, so session creation
        // never fails because of device data.
        JSONObject deviceInfo = new JSONObject();
        // any device param failing should not result in any session problems
        try {
            // A null context also lands in the empty catch, through the NullPointerException from
            // getSystemService.
            android.view.Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            // getRealSize reports the full display size without subtracting system decorations.
            display.getRealSize(size);

            JSONObject pixels = new JSONObject();
            pixels.put("height", size.y).put("width", size.x);

            deviceInfo.put("screen", pixels);
        } catch(Exception e) {
        }

        // Both helpers accept a null context, returning "android:NA" and "" respectively.
        String packageName = getAppIdentifier(context);
        String appVersion = getAppVersion(context);

        
        return new DefaultSessionHandler(
                context,
                playbackInfoObject,
                videoId,
                deviceInfo,
                packageName,
                appVersion,
                downloadInfo,
                isDebugModeEnabled
        );
    }

    public static String getAppVersion(Context context) {
        if (context == null) return "";
        String appVersion = "";
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo = null;
        try {
            // If the package lookup fails, the exception is only logged and the method returns "".
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SessionFactory.class.getName(), Log.getStackTraceString(e));
        }
        if (pInfo != null) {
            appVersion = pInfo.versionName;
        }
        return appVersion;
    }

    public static String getSdkVersion() {
        return SdkInfo.getInstance().getVersion();
    }

    /*
    create {@link DownloadSessionHandler} for download version of {@link AnalyticsSession}
     */
    public static AnalyticsSession createDownloadSession(Context context, String videoId,
                                                         String playbackInfo, String otp,
                                                         String downloadInfo, DownloadRequest request, String sdkVersion,
                                                         final String theme, boolean isDebugModeEnabled) throws AnalyticsSession.SessionException {

        // Download sessions always pass false, so "sourceType" is "offline".
        JSONObject playbackInfoObject = buildPlaybackInfo(playbackInfo, otp, theme,false);
        String packageName = getAppIdentifier(context);
        String appVersion = getAppVersion(context);

        
        return new DownloadSessionHandler(
                context,
                playbackInfoObject,
                videoId,
                packageName,
                appVersion,
                downloadInfo,
                request,
                sdkVersion,
                isDebugModeEnabled
                );
    }

    
    /**
     * With org.json, putting a null value removes the key, so a null playbackInfo or theme leaves
     * that key absent. On a JSONException, the partly filled object is returned rather than null.
     * For example, a non-JWT otp "abc" with isStreaming true gives otp "abc", authType "otp" and
     * sourceType "streaming". A null otp omits both the credential and authType.
     */
    public static JSONObject buildPlaybackInfo(String playbackInfo, String otp, final String theme, boolean isStreaming) {
        final JSONObject playbackInfoObject = new JSONObject();
        try {
            final String sourceType = isStreaming ? "streaming" : "offline";
            playbackInfoObject.put("playbackInfo", playbackInfo);
            if (otp != null) {
                // Logger.isJwt decides whether the value is sent as "token" or as "otp".
                if(Logger.isJwt(otp)){
                    playbackInfoObject.put("token", otp);
                    playbackInfoObject.put("authType", "token");
                }else{
                    playbackInfoObject.put("otp", otp);
                    playbackInfoObject.put("authType", "otp");
                }
            }
            playbackInfoObject.put("sourceType", sourceType);
            playbackInfoObject.put("theme", theme);
            return playbackInfoObject;
        } catch (JSONException e) {
            Log.getStackTraceString(e);
            return playbackInfoObject;
        }
    }

    public static String getAppIdentifier(Context context) {
        if(context == null) return "android:NA";
        // The package name is prefixed with "android:", and a null package name becomes
        // "android:NA".
        return "android:" + (context.getPackageName() == null ? "NA": context.getPackageName());
    }

    /**
     * returns the stored 32 character viewer id, generating and storing a new one if missing
     */
    public static String getClipStatId(Context context) {
        if(context == null) throw new NullPointerException("Context cannot be null");
        LocalStore localStore = LocalStore.getInstance(context);
        String myName = localStore.getString("clipstat_viewer");
        // A missing value, or a stored value of any length other than 32, is replaced, so the id
        // is regenerated rather than trusted when malformed.
        if(myName == null || myName.length() != 32) {
            String id = UUID.randomUUID().toString();
            // A random UUID string is 36 characters with 4 hyphens. Removing them leaves exactly
            // the 32 hex characters the length check above expects.
            id = id.replace("-", "");
            localStore.putString("clipstat_viewer", id);
            myName = id;
        }
        return myName;
    }
}
