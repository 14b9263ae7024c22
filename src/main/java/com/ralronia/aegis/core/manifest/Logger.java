/*
 * Serves as a static toolbox that the player, licence and download code share. Every log call goes
 * both to android.util.Log and into a bounded in-memory buffer that getLogEntries hands to
 * analytics. The other helpers hold no state. They encode and decode the Base64 playbackInfo and
 * licence token, check JWT shape, pack and unpack track ids, build JSON snapshots of tracks and
 * formats, parse watermark annotations, and read DRM hints from the meta JSON.
 */
package com.ralronia.aegis.core.manifest;

import android.content.Context;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;

import com.ralronia.aegis.core.config.Payload;
import com.ralronia.aegis.core.config.PlaybackConfig;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.watermark.WatermarkAnnotation;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging to android.util.Log (the last entries are kept for analytics), and the id, token,
 * track and DRM helpers the player and download code share.
 */
public final class Logger {

    /**
     * The buffer keeps at most 100 lines, oldest first. Every access is synchronized on the deque
     * itself because logging can happen from any thread.
     */
    private static final int MAX_LOG_ENTRIES = 100;
    private static final ArrayDeque<String> logEntries = new ArrayDeque<>();

    private Logger() {}

    // ---- logging ----

    public static void error(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it is handed to Log.
        Log.e(tag, String.valueOf(msg));
        keep("E", tag, msg);
    }

    public static void logError(String tag, String msg) { error(tag, msg); }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        keep("W", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        keep("I", tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        keep("D", tag, msg);
    }

    public static void logDebug(String tag, String msg) { debug(tag, msg); }

    public static void log(String tag, String msg) { debug(tag, msg); }

    private static void keep(String level, String tag, String msg) {
        synchronized (logEntries) {
            // When the buffer is full, the oldest line is dropped first, so the 101st line pushes
            // out the first.
            if (logEntries.size() == MAX_LOG_ENTRIES) logEntries.removeFirst();
            // Each line reads "<millis> <level>/<tag>: <msg>", for example "<millis> E/Player:
            // boom".
            logEntries.addLast(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg);
        }
    }

    /** The last logged lines, oldest first. */
    public static JSONArray getLogEntries() {
        synchronized (logEntries) {
            // The copy is taken under the lock, so the caller gets a snapshot that later logging
            // does not change.
            return new JSONArray(logEntries);
        }
    }

    /** Notes which connection the meta request goes through (Cronet when vpn, else HttpURLConnection). */
    public static void setup(Context context, boolean vpn) {
        debug("MF", vpn ? "using cronet" : "using http");
    }

    // ---- strings ----

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    // ---- ids and tokens (playbackInfo is Base64 of {"videoId": id}) ----

    public static String encodeVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
        // encodeVideoId and getIdFromPlaybackInfo are inverses. For example, "abc" becomes
        // {"videoId":"abc"} and then its Base64 form, and decoding that gives "abc" again.
        String json = new JSONObject().put("videoId", videoId).toString();
        return Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static String getIdFromPlaybackInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        // A null argument is reported as a JSONException, so callers only have to handle the
        // declared exceptions.
        if (playbackInfo == null) throw new JSONException("no playbackInfo");
        // DEFAULT decoding also accepts the unwrapped output that NO_WRAP encoding produces.
        String json = new String(Base64.decode(playbackInfo, Base64.DEFAULT), "UTF-8");
        return new JSONObject(json).getString("videoId");
    }

    /** The media id of an open-URL load: the last path segment of the URL. */
    public static String extractMediaId(String mediaUrl) {
        String segment = Uri.parse(mediaUrl).getLastPathSegment();
        // A URL without a path has no last segment, so the whole URL is used as the id.
        return segment != null ? segment : mediaUrl;
    }

    public static boolean isOpenUrlPlayback(VdoInitParams initParams) {
        return initParams.mediaUrl != null;
    }

    /** A JWT: three dot-separated, non-empty parts. */
    public static boolean isJwt(String token) {
        if (token == null) return false;
        // The limit of -1 keeps trailing empty parts. Without it, "a.b.c." would split into three
        // parts and pass; with it, the string gives four parts and is rejected.
        String[] parts = token.split("\\.", -1);
        return parts.length == 3 && !parts[0].isEmpty() && !parts[1].isEmpty() && !parts[2].isEmpty();
    }

    /** A token is given but is not a JWT. */
    public static boolean isInvalidToken(String token) {
        // A null token is not counted as invalid; only a token that is present but not JWT-shaped
        // is.
        return token != null && !isJwt(token);
    }

    public static String parseErrorMessage(String responseBody) {
        try {
            // A missing "message" field, a body that is not JSON, or a null body all give null.
            return new JSONObject(responseBody).optString("message", null);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static ArrayList<String> parseStringArray(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON array.
        JSONArray array = new JSONArray(json);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String buildUserAgent(Context context, String name) {
        return Util.getUserAgent(context, name);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Returns "none" when there is no active network or it is not connected; otherwise returns
        // the platform type name, such as "WIFI".
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }

    public static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "IDLE";
            case Player.STATE_BUFFERING: return "BUFFERING";
            case Player.STATE_READY: return "READY";
            case Player.STATE_ENDED: return "ENDED";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /** A position worth storing: past the start and, when the duration is known, before the end. */
    public static boolean isValidPosition(long positionMs, long durationMs) {
        // For example, 0 is rejected, 5000 of 10000 is accepted, and 10000 of 10000 is rejected.
        // When the duration is 0 or negative (unknown), any positive position is accepted.
        return positionMs > 0 && (durationMs <= 0 || positionMs < durationMs);
    }

    /** Whether ADB debugging is allowed for this app; the ADB check stays in force, so never. */
    public static boolean isAdbDebuggingEnabled(Context context) {
        return false;
    }

    public static final class IdFactory {
        public static int nextId() {
            // The id comes from the framework's view-id counter, so it does not clash with other
            // generated view ids in the process.
            return View.generateViewId();
        }
    }

    // ---- tracks ----

    /** Track ids pack the group index in the upper 16 bits and the track index in the lower 16. */
    public static Track createTrack(int groupIndex, String groupId, int trackIndex, int type, Format format) {
        // For example, group 2 and track 5 give 0x20005 (131077), and parseGroupIndex and
        // parseTrackIndex return 2 and 5. Only the lower 16 bits of trackIndex are kept. A group
        // index from 32768 up sets the sign bit, and such an id then parses as -1.
        int id = (groupIndex << 16) | (trackIndex & 0xFFFF);
        return new Track(id, type, format.height, format.width, format.bitrate, format.language,
                format.label, format.codecs, format.sampleMimeType, groupId, trackIndex);
    }

    public static int parseGroupIndex(int trackId) {
        // A negative id, such as -1 for no track, parses as -1 for both the group and the track.
        return trackId < 0 ? -1 : trackId >> 16;
    }

    public static int parseTrackIndex(int trackId) {
        return trackId < 0 ? -1 : trackId & 0xFFFF;
    }

    /** The caption marked default, if any. */
    public static Caption findCaption(Context context, List<Caption> captions) {
        for (Caption caption : captions) {
            // Boolean.TRUE.equals treats a null isDefault as false. If several captions are marked
            // default, the first one wins.
            if (Boolean.TRUE.equals(caption.isDefault())) return caption;
        }
        return null;
    }

    public static boolean containsLanguage(String language, List<Caption> captions) {
        if (language == null) return false;
        for (Caption caption : captions) {
            if (language.equals(caption.getLang())) return true;
        }
        return false;
    }

    /** The offered techs in the override's order of preference, then the rest. */
    public static String[] applyTechOverride(String[] techs, String[] techOverride) {
        // With no override, the same array is returned unchanged.
        if (techOverride == null || techOverride.length == 0) return techs;
        List<String> offered = Arrays.asList(techs);
        ArrayList<String> ordered = new ArrayList<>();
        // Override entries that are not offered are skipped, and repeats are added once. For
        // example, techs [a,b,c] with override [c,x,c] give [c,a,b].
        for (String tech : techOverride) {
            if (offered.contains(tech) && !ordered.contains(tech)) ordered.add(tech);
        }
        for (String tech : techs) {
            if (!ordered.contains(tech)) ordered.add(tech);
        }
        return ordered.toArray(new String[0]);
    }

    public static JSONObject getVideoInfo(boolean adaptive, Set availableBitrates, Format videoFormat) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("adaptive", adaptive);
        // The bitrates and format fields are left out when they are null, rather than written as
        // null.
        if (availableBitrates != null) info.put("availableBitrates", new JSONArray(availableBitrates));
        if (videoFormat != null) {
            info.put("width", videoFormat.width).put("height", videoFormat.height)
                    .put("bitrate", videoFormat.bitrate).put("codecs", videoFormat.codecs);
        }
        return info;
    }

    /** The selected track of each group: type, id, bitrate, language. */
    public static JSONArray getTracksInfo(Tracks tracks) throws JSONException {
        JSONArray array = new JSONArray();
        for (Tracks.Group group : tracks.getGroups()) {
            for (int i = 0; i < group.length; i++) {
                // Only selected tracks are listed, so a group with nothing selected adds no entry.
                if (!group.isTrackSelected(i)) continue;
                Format format = group.getTrackFormat(i);
                array.put(new JSONObject().put("type", group.getType()).put("id", format.id)
                        .put("bitrate", format.bitrate).put("language", format.language));
            }
        }
        return array;
    }

    /** The config of an item built by BaseVdoPlayer: init params and offline flag from its extras. */
    public static PlaybackConfig getPlaybackConfig(MediaItem mediaItem) {
        // Returns null when the item has no extras or no encoded init params, that is, when it was
        // not built by the player.
        if (mediaItem == null || mediaItem.mediaMetadata.extras == null) return null;
        VdoInitParams initParams = FeatureFlags.toInitParams(mediaItem);
        if (initParams == null) return null;
        // A missing "isOffline" extra reads as false, i.e. a streamed item.
        boolean offline = mediaItem.mediaMetadata.extras.getBoolean("isOffline");
        return new PlaybackConfig(offline, mediaItem.mediaId, mediaItem.mediaId, initParams);
    }

    /** Watermark annotations: a JSON array of {text, size, color, alpha, showDuration, hideDuration, xPosition, yPosition}. */
    public static WatermarkAnnotation[] parseAnnotations(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        WatermarkAnnotation[] requests = new WatermarkAnnotation[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject a = array.getJSONObject(i);
            // A missing or empty colour means white. A colour string that Color.parseColor cannot
            // read throws IllegalArgumentException, which is not caught here.
            String color = a.optString("color", "");
            // Only "text" is required: its absence throws JSONException. The defaults are size 15,
            // alpha 255, 5000 ms shown and 0 ms hidden.
            requests[i] = new WatermarkAnnotation(a.getString("text"), a.optInt("size", 15),
                    color.isEmpty() ? Color.WHITE : Color.parseColor(color), a.optInt("alpha", 255),
                    a.optInt("showDuration", 5000), a.optInt("hideDuration", 0),
                    a.optString("xPosition", ""), a.optString("yPosition", ""));
        }
        return requests;
    }

    // ---- DRM ----

    public static boolean isWidevineSupported() {
        return MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID);
    }

    /** Whether the meta asks for L3: dash.enforceL3. */
    public static boolean isL3Enforced(String metaJson) {
        try {
            // Returns false when the meta is not JSON, has no "dash" object, or lacks enforceL3.
            JSONObject dash = new JSONObject(metaJson).optJSONObject("dash");
            return dash != null && dash.optBoolean("enforceL3", false);
        } catch (JSONException e) {
            return false;
        }
    }

    /** A fallback licence server, cut before "/wv" as the first licence URL is. */
    public static String fallbackUrl(String licenseUrl, String fallbackServer) {
        // For example, "host/wv/lic" gives "host". A server string without "/wv" is returned
        // whole.
        int wv = fallbackServer.indexOf("/wv");
        return wv >= 0 ? fallbackServer.substring(0, wv) : fallbackServer;
    }

    public static String encodeDeviceInfo(String deviceInfo) {
        // A null device description stays null instead of being encoded.
        return deviceInfo == null ? null
                : Base64.encodeToString(deviceInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The licence request token: Base64 of the JSON of the load's credentials and the key request. */
    public static String buildToken(String packageName, String otp, String playbackInfo, String videoId,
                                    String href, IntegrityResult integrityResult, byte[] licenseRequest,
                                    Payload state) throws JSONException {
        JSONObject token = new JSONObject();
        // The credential goes under "jwt" when it has JWT shape and under "otp" otherwise, so the
        // key tells the server how to read it.
        token.put(isJwt(otp) ? "jwt" : "otp", otp);
        token.put("playbackInfo", playbackInfo);
        token.put("videoId", videoId);
        token.put("packageName", packageName);
        token.put("href", href);
        token.put("licenseRequest", Base64.encodeToString(licenseRequest, Base64.NO_WRAP));
        // The integrity token and request hash are only added when an integrity check produced a
        // result.
        if (integrityResult != null) {
            token.put("integrityToken", integrityResult.getToken());
            token.put("requestHash", integrityResult.requestHash);
        }
        if (state != null) token.put("state", state.getValue());
        // The whole JSON is Base64-encoded with NO_WRAP, so the token carries no line breaks.
        return Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
