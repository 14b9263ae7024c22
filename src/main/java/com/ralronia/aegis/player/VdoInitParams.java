package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.offline.ParcelCreator;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

/**
 * Encapsulates data parameters needed for loading a video to play.
 * <p>
 * Create an instance using {@link VdoInitParams.Builder}
 * </p>
 */
public final class VdoInitParams implements Parcelable {

    /**
     * Identifier representing a singular loading a video.
     */
    public final String token;
    /**
     * Identifier representing a singular loading a video. Holds the same value as {@link #token}.
     */
    public final String otp;
    /**
     * Contains required media information to play the media
     */
    public final String playbackInfo;
    /**
     * Preferred captions language
     */
    public final String preferredCaptionsLanguage;
    /**
     * Set if offline playback.
     */
    public final boolean offlinePlayback;
    /**
     * Contains media id if playing offline
     */
    public final String mediaId;
    /**
     * Start time to play video from in milliseconds.
     */
    public final long startTimeMs;
    /**
     * End time to play video from in milliseconds.
     */
    public final long endTimeMs;
    /**
     * Set if clipping data is available.
     */
    public final boolean showClipping;
    /**
     * Denotes the clipping marker color
     */
    @ColorInt
    public final int markerColor;
    /**
     * Resume time to start at in milliseconds.
     */
    public final int resumeTimeMs;
    /**
     *  If false, automatic playback is disabled
     */
    public final boolean autoplay;
    /**
     * If true, adaptive bitrate switching selects only the highest supported quality track.
     */
    public final boolean forceHighestSupportedBitrate;
    /**
     * If true, adaptive bitrate switching selects only the lowest quality track.
     */
    public final boolean forceLowestBitrate;
    /**
     * Maximum video bitrate in kbps for adaptive bitrate switching.
     */
    public final int maxVideoBitrateKbps;
    /**
     * Disables analytics collection if true.
     */
    public final boolean disableAnalytics;
    /**
     * Disables adb debugging if false.
     */
    public final boolean allowAdbDebugging;
    /**
     * Additional configuration map.
     */
    public HashMap<String, Object> configMap;
    /**
     * Enables auto-resume facility if true.
     */
    public final boolean isAutoResumeEnabled;
    /**
     * Custom unique player id to override at runtime by end user.
     * **FOR INTERNAL USE ONLY**
     */
    public final String customPlayerId;
    /**
     * preference for playback tech
     * **FOR INTERNAL USE ONLY**
     */
    public final String[] techOverride;
    /**
     * VdoMediaMetadata for a singular loading a media.
     */
    public final VdoMediaMetadata vdoMediaMetadata;

    /**
     * If set to true, the Media3 version check is skipped.
     * **FOR INTERNAL USE ONLY**
     */
    public final boolean skipMedia3VersionCheck;

    /**
     * Player option - language code denoting the set of the ui string resources used.
     */
    public final String languageCode;

    /**
     * Player option - media url for playing the video
     */
    public final String mediaUrl;

    /**
     * Player option - license server url for retrieving the license
     */
    public final String licenseUrl;

    /**
     * Returns a new {@link VdoInitParams} instance configured using the specified {@code token}.
     *
     * @param token    Identifier representing a singular loading a video.
     * @param videoId id of the video to play
     * @return An instance configured with the specified {@code token}.
     */
    public static VdoInitParams createParamsWithToken(@NonNull String token, @NonNull String videoId) {

        /* validate the token before encoding the video id */
            try {
                // A false result and any exception from the check both end in the same
                // IllegalArgumentException, so callers cannot tell a malformed token from a check
                // that failed.
                if (!Logger.isJwt(token)) {
                    throw new IllegalArgumentException("token is not in required format");
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("token is not in required format");
            }

        // The video id is encoded into playbackInfo here. As in Builder.setVideoId, an encoding
        // failure is thrown rather than ignored.
        String playbackInfo;
        try {
            playbackInfo = Logger.encodeVideoId(videoId);
        } catch (Exception e) {
            throw new IllegalArgumentException("videoId is not in required format");
        }

        // These positional defaults match the Builder's field defaults. They give a clip from 0 to
        // 2147483647 ms (Integer.MAX_VALUE) and resumeTimeMs Integer.MIN_VALUE. Clip markers are
        // shown with markerColor -1, autoplay is on, and the bitrate limit is Integer.MAX_VALUE.
        // ADB debugging is allowed, auto-resume is off, and the config map starts empty.
        return new VdoInitParams(token, playbackInfo, null, false, null,
                0L, Integer.MAX_VALUE, Integer.MIN_VALUE,
                true, -1, true, false, false,
                Integer.MAX_VALUE, new String[0],false,
                true, false, null, new HashMap<>(),
                null, false, null, null, null);
    }

    /**
     * Returns a new {@link VdoInitParams} instance configured using the specified {@code token} and {@code playbackInfo}.
     * <p>
     * <b>PlaybackInfo</b>
     * <p>
     * Encoded value of the video's id. This value is used to identify the correct video.
     * <p>
     *
     * @param token    Identifier representing a singular loading a video.
     * @param playbackInfo Contains required media information to play the media
     * @return An instance configured with the specified {@code token} and {@code playbackInfo}.
     * @deprecated use {@link #createParamsWithToken(String, String)}
     */
    @Deprecated
    public static VdoInitParams createParamsWithOtp(@NonNull String token, @NonNull String playbackInfo) {
        // No token check is made here, and playbackInfo is stored as given, not encoded.
        // resumeTimeMs is passed as 0, where the other factories and the Builder use
        // Integer.MIN_VALUE.
        return new VdoInitParams(token, playbackInfo, null, false, null,
                0L, Integer.MAX_VALUE, 0, true, -1,
                true, false, false, Integer.MAX_VALUE,
                new String[0], false, true, false, null,
                new HashMap<>(), null, false, null, null, null);
    }

    /**
     * Returns a new {@link VdoInitParams} instance configured using the specified {@code mediaId} and {@code autoResumeEnabled}.
     *
     * @param mediaId           id of the media to play
     * @param autoResumeEnabled Flag to decide about auto resume facility.
     * @return An instance configured with the specified {@code mediaId} and {@code autoResumeEnabled}.
     */
    public static VdoInitParams createParamsForOffline(@NonNull String mediaId, boolean autoResumeEnabled) {
        // Offline loading carries no token or playbackInfo. Only mediaId identifies the media, and
        // offlinePlayback is true. The other values match createParamsWithToken.
        return new VdoInitParams(null, null, null, true, mediaId,
                0L, Integer.MAX_VALUE, Integer.MIN_VALUE,
                true, -1, true, false, false, Integer.MAX_VALUE,
                new String[0], false, true, autoResumeEnabled, null,
                new HashMap<>(), null, false, null, null, null);
    }

    /**
     * Same as createParamsForOffline(mediaId, false), so auto-resume stays off.
     */
    public static VdoInitParams createParamsForOffline(@NonNull String mediaId) {
        return createParamsForOffline(mediaId, false);
    }


    /**
     * Every field is taken by position, so callers must keep the argument order exactly. Adjacent
     * booleans such as forceLowestBitrate and forceHighestSupportedBitrate can be swapped without
     * a compile error. techOverride and configMap are stored by reference.
     */
    public VdoInitParams(String token, String playbackInfo, String preferredCaptionsLanguage,
                          boolean offlinePlayback, String mediaId, long startTimeMs,
                          long endTimeMs, int resumeTimeMs,
                          boolean showClipping, int markerColor, boolean autoplay,
                          boolean forceLowestBitrate, boolean forceHighestSupportedBitrate,
                          int maxVideoBitrateKbps, String[] techOverride,
                          boolean disableAnalytics, boolean allowAdbDebugging,
                          boolean isAutoResumeEnabled, String customPlayerId,
                          HashMap<String, Object> configMap, VdoMediaMetadata vdoMediaMetadata,
                          boolean skipMedia3VersionCheck, String languageCode, String mediaUrl, String licenseUrl)
    {
        // The clip window must satisfy 0 <= start < end with end > 0. For example, start 5000 with
        // end 5000 is rejected, while the defaults 0 and 2147483647 pass. Builder values get no
        // other clip check, so bad values set on a Builder fail here, inside build().
        if(startTimeMs < 0 || endTimeMs <=0 || startTimeMs >= endTimeMs){
            throw new IllegalArgumentException("Invalid clipping data");
        }
        this.token = token;
        // otp is always a copy of token, and nothing sets it on its own.
        this.otp = token;
        this.playbackInfo = playbackInfo;
        this.preferredCaptionsLanguage = preferredCaptionsLanguage;
        this.offlinePlayback = offlinePlayback;
        this.mediaId = mediaId;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.showClipping = showClipping;
        this.markerColor = markerColor;
        this.resumeTimeMs = resumeTimeMs;
        this.autoplay = autoplay;
        this.forceLowestBitrate = forceLowestBitrate;
        this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        this.maxVideoBitrateKbps = maxVideoBitrateKbps;
        this.techOverride = techOverride;
        this.disableAnalytics = disableAnalytics;
        this.allowAdbDebugging = allowAdbDebugging;
        this.isAutoResumeEnabled = isAutoResumeEnabled;
        this.customPlayerId = customPlayerId;
        // The map is kept by reference and configMap is not final. Later changes to its contents
        // change equals and hashCode for this instance.
        this.configMap = configMap;
        this.vdoMediaMetadata = vdoMediaMetadata;
        this.skipMedia3VersionCheck = skipMedia3VersionCheck;
        this.languageCode = languageCode;
        this.mediaUrl = mediaUrl;
        this.licenseUrl = licenseUrl;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A field added, removed or
     * moved must change in both places, or every later field is read from the wrong position.
     */
    public VdoInitParams(Parcel in) {
        token = in.readString();
        otp = in.readString();
        playbackInfo = in.readString();
        preferredCaptionsLanguage = in.readString();
        offlinePlayback = in.readInt() != 0;
        mediaId = in.readString();
        startTimeMs = in.readLong();
        endTimeMs = in.readLong();
        showClipping = in.readInt() != 0;
        markerColor = in.readInt();
        resumeTimeMs = in.readInt();
        autoplay = in.readInt() != 0;
        forceLowestBitrate = in.readInt() != 0;
        forceHighestSupportedBitrate = in.readInt() != 0;
        maxVideoBitrateKbps = in.readInt();
        // A null array in the parcel reads back as null and is replaced with an empty one.
        // techOverride is therefore never null after unparcelling, which Builder(VdoInitParams)
        // relies on when it reads techOverride.length.
        String[] tempTechOverride = in.createStringArray();
        techOverride = tempTechOverride != null ? tempTechOverride : new String[0];
        disableAnalytics = in.readInt() != 0;
        allowAdbDebugging = in.readInt() != 0;
        isAutoResumeEnabled = in.readInt() != 0;
        customPlayerId = in.readString();
        // This cast is unchecked; the map's key and value types are not verified on read.
        configMap = (HashMap<String, Object>) in.readSerializable();
        // VdoMediaMetadata's class loader is passed so the nested Parcelable can be recreated.
        vdoMediaMetadata = in.readParcelable(VdoMediaMetadata.class.getClassLoader());
        skipMedia3VersionCheck = in.readInt() != 0;
        languageCode = in.readString();
        mediaUrl = in.readString();
        licenseUrl = in.readString();
    }

    // 11 selects this class in the shared parcel creator
    public static final Creator<VdoInitParams> CREATOR = new ParcelCreator(11);

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The class is final, so the getClass() comparison behaves the same as instanceof for
        // non-null values.
        if (other == null || VdoInitParams.class != other.getClass()) {
            return false;
        }
        VdoInitParams another = (VdoInitParams) other;
        // Every field is compared, including otp even though it always equals token. configMap
        // uses map equality, so instances whose maps hold equal entries are equal even when the
        // maps are different objects.
        return offlinePlayback == another.offlinePlayback
                && Logger.objectsEqual(token, another.token) && Logger.objectsEqual(otp, another.otp)
                && Logger.objectsEqual(playbackInfo, another.playbackInfo)
                && Logger.objectsEqual(preferredCaptionsLanguage, another.preferredCaptionsLanguage)
                && Logger.objectsEqual(mediaId, another.mediaId)
                && startTimeMs == another.startTimeMs
                && endTimeMs == another.endTimeMs
                && showClipping == another.showClipping
                && markerColor == another.markerColor
                && resumeTimeMs == another.resumeTimeMs
                && autoplay == another.autoplay
                && forceLowestBitrate == another.forceLowestBitrate
                && forceHighestSupportedBitrate == another.forceHighestSupportedBitrate
                && maxVideoBitrateKbps == another.maxVideoBitrateKbps
                && Arrays.equals(techOverride, another.techOverride)
                && disableAnalytics == another.disableAnalytics
                && allowAdbDebugging == another.allowAdbDebugging
                && isAutoResumeEnabled == another.isAutoResumeEnabled
                && configMap.equals(another.configMap)
                && Logger.objectsEqual(customPlayerId, another.customPlayerId)
                && Logger.objectsEqual(vdoMediaMetadata, another.vdoMediaMetadata)
                && skipMedia3VersionCheck == another.skipMedia3VersionCheck
                && Logger.objectsEqual(languageCode,another.languageCode)
                && Logger.objectsEqual(mediaUrl,another.mediaUrl)
                && Logger.objectsEqual(licenseUrl,another.licenseUrl);
    }

    @Override
    public int hashCode() {
        // This hashes the fields equals compares, except vdoMediaMetadata. Hashing a subset of
        // those fields still gives equal instances equal hashes.
        int result = Objects.hash(
                token, otp, playbackInfo, preferredCaptionsLanguage,
                offlinePlayback, mediaId, startTimeMs, endTimeMs, resumeTimeMs,
                showClipping, markerColor, autoplay, forceLowestBitrate,
                forceHighestSupportedBitrate, maxVideoBitrateKbps,
                disableAnalytics, allowAdbDebugging, isAutoResumeEnabled,
                configMap, customPlayerId, skipMedia3VersionCheck, languageCode,mediaUrl,licenseUrl);
        // techOverride is hashed apart from the rest. Inside Objects.hash an array is hashed by
        // identity, so equal contents in two arrays would hash differently while Arrays.equals
        // calls them equal.
        result = 31 * result + Arrays.hashCode(techOverride);
        return result;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // This write order is the format read by VdoInitParams(Parcel); keep both lists in the
        // same sequence. Booleans are written as 1 or 0 and read back as non-zero checks.
        out.writeString(token);
        out.writeString(otp);
        out.writeString(playbackInfo);
        out.writeString(preferredCaptionsLanguage);
        out.writeInt(offlinePlayback ? 1 : 0);
        out.writeString(mediaId);
        out.writeLong(startTimeMs);
        out.writeLong(endTimeMs);
        out.writeInt(showClipping ? 1 : 0);
        out.writeInt(markerColor);
        out.writeInt(resumeTimeMs);
        out.writeInt(autoplay ? 1 : 0);
        out.writeInt(forceLowestBitrate ? 1 : 0);
        out.writeInt(forceHighestSupportedBitrate ? 1 : 0);
        out.writeInt(maxVideoBitrateKbps);
        // A null array written here reads back as an empty array on the other side.
        out.writeStringArray(techOverride);
        out.writeInt(disableAnalytics ? 1 : 0);
        out.writeInt(allowAdbDebugging ? 1 : 0);
        out.writeInt(isAutoResumeEnabled ? 1 : 0);
        out.writeString(customPlayerId);
        // configMap goes through Java serialization, so every key and value put in the map must be
        // Serializable for writing to succeed.
        out.writeSerializable(configMap);
        // The caller's parcel flags are passed through to the nested metadata.
        out.writeParcelable(vdoMediaMetadata, i);
        out.writeInt(skipMedia3VersionCheck ? 1 : 0);
        out.writeString(languageCode);
        out.writeString(mediaUrl);
        out.writeString(licenseUrl);
    }

    /**
     * Use this method to build and update {@link VdoInitParams} instance
     *
     * @return VdoInitParams.Builder instance
     */
    public Builder getBuilder() {
        // The returned builder starts from this instance's values. It gets its own copy of
        // techOverride but shares configMap with this instance.
        return new Builder(this);
    }


    /**
     * A {@code Builder} for {@link VdoInitParams} instances.
     */
    public static class Builder {

        /**
         * @see VdoInitParams#token
         */
        public String token;

        /**
         * @see VdoInitParams#playbackInfo
         */
        public String playbackInfo;

        /**
         * @see VdoInitParams#preferredCaptionsLanguage
         */
        public String preferredCaptionsLanguage;

        /**
         * @see VdoInitParams#offlinePlayback
         */
        public boolean offlinePlayback;

        /**
         * @see VdoInitParams#mediaId
         */
        public String mediaId;

        /**
         * @see VdoInitParams#startTimeMs
         */
        public long startTimeMs = 0;

        /**
         * @see VdoInitParams#endTimeMs
         */
        public long endTimeMs = Integer.MAX_VALUE;

        /**
         * @see VdoInitParams#showClipping
         */
        public boolean showClipping = true;

        /**
         * @see VdoInitParams#markerColor
         */
        @ColorInt
        public int markerColor = -1;

        /**
         * @see VdoInitParams#resumeTimeMs
         */
        public int resumeTimeMs = Integer.MIN_VALUE;

        /**
         * @see VdoInitParams#autoplay
         */
        public boolean autoplay = true;

        /**
         * @see VdoInitParams#forceLowestBitrate
         */
        public boolean forceLowestBitrate;

        /**
         * @see VdoInitParams#forceHighestSupportedBitrate
         */
        public boolean forceHighestSupportedBitrate;

        /**
         * @see VdoInitParams#maxVideoBitrateKbps
         */
        public int maxVideoBitrateKbps = Integer.MAX_VALUE;

        /**
         * @see VdoInitParams#techOverride
         */
        public String[] techOverride = new String[0];

        /**
         * @see VdoInitParams#disableAnalytics
         */
        public boolean disableAnalytics;

        /**
         * @see VdoInitParams#allowAdbDebugging
         */
        public boolean allowAdbDebugging = true;

        /**
         * @see VdoInitParams#isAutoResumeEnabled
         */
        public boolean isAutoResumeEnabled = false;

        /**
         * @see VdoInitParams#configMap
         */
        public HashMap configMap = new HashMap<>();

        /**
         * @see VdoInitParams#customPlayerId
         */
        public String customPlayerId;

        /**
         * Notified before each configuration call of this builder.
         */
        public final UsageSyncScheduler syncScheduler = UsageSyncScheduler.getInstance(null);

        /**
         * @see VdoInitParams#vdoMediaMetadata
         */
        public VdoMediaMetadata vdoMediaMetadata;

        /**
         * For internal use
         */
        public boolean skipMedia3VersionCheck = false;

        /**
         * Player option - language code denoting the set of the ui string resources used.
         */
        public String languageCode;

        /**
         * Player option - media url for playing the video
         */
        public String mediaUrl;

        /**
         * Player option - license server url for retrieving the license
         */
        public String licenseUrl;

        /**
         * Creates a new instance with default values.
         */
        public Builder() {

        }

        /**
         * Copies every field of initParams, for example to change one option and rebuild. otp is
         * not read because build() derives it from token.
         */
        public Builder(VdoInitParams initParams) {
            this.token = initParams.token;
            this.playbackInfo = initParams.playbackInfo;
            this.preferredCaptionsLanguage = initParams.preferredCaptionsLanguage;
            this.offlinePlayback = initParams.offlinePlayback;
            this.mediaId = initParams.mediaId;
            this.startTimeMs = initParams.startTimeMs;
            this.endTimeMs = initParams.endTimeMs;
            this.showClipping = initParams.showClipping;
            this.markerColor = initParams.markerColor;
            this.resumeTimeMs = initParams.resumeTimeMs;
            this.autoplay = initParams.autoplay;
            this.forceLowestBitrate = initParams.forceLowestBitrate;
            this.forceHighestSupportedBitrate = initParams.forceHighestSupportedBitrate;
            this.maxVideoBitrateKbps = initParams.maxVideoBitrateKbps;
            // This is a defensive copy, so array edits through the builder do not reach
            // initParams. initParams.techOverride must be non-null here.
            this.techOverride = Arrays.copyOf(initParams.techOverride, initParams.techOverride.length);
            this.disableAnalytics = initParams.disableAnalytics;
            this.allowAdbDebugging = initParams.allowAdbDebugging;
            this.isAutoResumeEnabled = initParams.isAutoResumeEnabled;
            // The map is not copied: the builder and initParams share one map until updateConfig
            // replaces it.
            this.configMap = initParams.configMap;
            this.customPlayerId = initParams.customPlayerId;
            this.vdoMediaMetadata = initParams.vdoMediaMetadata;
            this.skipMedia3VersionCheck = initParams.skipMedia3VersionCheck;
            this.languageCode = initParams.languageCode;
            this.mediaUrl = initParams.mediaUrl;
            this.licenseUrl = initParams.licenseUrl;
        }

        /**
         * Enables auto-resume facility for the media.
         */
        public Builder enableAutoResume(){
            // Each configuration call first notifies syncScheduler when it is non-null, then
            // updates its field.
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.isAutoResumeEnabled = true;
            return this;
        }

        /**
         * Enables offline playback
         *
         * @throws IllegalArgumentException if token or playbackInfo is null, or playbackInfo is invalid
         */
        public Builder enableOfflinePlayback(){
            // offlinePlayback is set before validation, so a thrown exception still leaves this
            // builder in offline mode.
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.offlinePlayback = true;
            try {
                // This IllegalArgumentException is not one of the caught types, so it propagates
                // with its own message. Call this method after setToken and setVideoId or
                // setPlaybackInfo, because those setters reset offlinePlayback to false.
                if(this.token == null || this.playbackInfo == null){
                    throw new IllegalArgumentException("token/otp and videoId/playbackInfo is required to enable offline playback");
                }
                // mediaId is derived from playbackInfo and replaces any earlier value.
                this.mediaId = Logger.getIdFromPlaybackInfo(this.playbackInfo);
            } catch (UnsupportedEncodingException | JSONException e) {
                throw new IllegalArgumentException("Invalid playback info");
            }
            return this;
        }

        /**
         * Sets the parameter that controls whether ADB debugging should be allowed.
         */
        public Builder setAllowAdbDebugging(boolean allowAdbDebugging){
            if(syncScheduler!=null)
            syncScheduler.logCaller();
            this.allowAdbDebugging = allowAdbDebugging;
            return this;
        }

        /**
         * Set vdo media metadata
         */
        public Builder setVdoMediaMetadata(VdoMediaMetadata vdoMediaMetadata) {
            // Unlike the other setters, this one does not notify syncScheduler.
            this.vdoMediaMetadata = vdoMediaMetadata;
            return this;
        }

        /**
         * Sets the parameter to control automatic playback mode.
         *
         * @param autoplay If false, playing the loaded video is only possible when user interacts with player ui or interface.
         */
        public Builder setAutoplay(boolean autoplay) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.autoplay = autoplay;
            return this;
        }

        /**
         * Sets which custom player to use at runtime.
         *
         * @param customPlayerId Player id configured for end user
         */
        public Builder setCustomPlayer(String customPlayerId) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.customPlayerId = customPlayerId;
            return this;
        }

        /**
         * Sets whether analytics collection for the prepared media should be disabled.
         *
         * @param disableAnalytics If true, analytics collection is disabled. Otherwise, analytics is not disabled by this method.
         */
        public Builder setDisableAnalytics(boolean disableAnalytics) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.disableAnalytics = disableAnalytics;
            return this;
        }

        /**
         * Sets the parameter that controls whether ABR algorithm should select the track
         * with the highest supported quality among the available tracks.
         *
         * @param forceHighestSupportedBitrate Whether ABR must select only the highest supported quality track
         */
        public Builder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Both force flags can be set together; no setter rejects that combination.
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        /**
         * Sets the parameter that controls whether ABR algorithm should select the track
         * with the lowest quality among the available tracks.
         *
         * @param forceLowestBitrate Whether ABR must select only the lowest quality track
         */
        public Builder setForceLowestBitrate(boolean forceLowestBitrate) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        /**
         * Sets the video bitrate constraint for the adaptive bitrate algorithm.
         * ABR will avoid selecting tracks with bitrate higher than this limit.
         *
         * @param maxVideoBitrateKbps maximum video bitrate to choose
         */
        public Builder setMaxVideoBitrateKbps(int maxVideoBitrateKbps) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Stored as given, without a range check; the default is Integer.MAX_VALUE.
            this.maxVideoBitrateKbps = maxVideoBitrateKbps;
            return this;
        }

        /**
         * Sets the {@code mediaId} argument for playing offline
         * Note that when playing with an offline stored {@code videoId}, online streaming is disabled. {@link #setToken(String)}, {@link #setPlaybackInfo(String)} if invoked earlier, are overridden.
         *
         * @param mediaId the {@code videoId} to be processed.
         */
        public Builder setOfflinePlayback(@NonNull String mediaId) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Clears token and playbackInfo and switches to offline mode. A later setToken,
            // setOtp, setPlaybackInfo or successful setVideoId turns offlinePlayback back off, but
            // leaves this mediaId in place.
            this.mediaId = mediaId;
            this.token = null;
            this.playbackInfo = null;
            this.offlinePlayback = true;
            return this;
        }

        /**
         * Sets the {@code otp} argument.
         *
         * @param otp Identifier representing a singular loading a video.
         * @return A reference to a builder.
         * @deprecated use {@link #setToken(String)}
         */
        @Deprecated
        public Builder setOtp(@NonNull String otp) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Only token is set, and the built instance copies its otp from token. playbackInfo
            // and mediaId are left unchanged.
            this.token = otp;
            this.offlinePlayback = false;
            return this;
        }

        /**
         * Sets the {@code playbackInfo} argument
         * <p>
         * <b>PlaybackInfo</b>
         * <p>
         * Encoded value of the video's id. This value is used to identify the correct video.
         * <p>
         *
         * @param playbackInfo Contains required media information to play the media
         * @return A reference to a builder.
         * @deprecated use {@link #setVideoId(String)}
         */
        @Deprecated
        public Builder setPlaybackInfo(@NonNull String playbackInfo) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.playbackInfo = playbackInfo;
            this.offlinePlayback = false;
            try {
                // mediaId is decoded eagerly, so a malformed value fails here. By then,
                // playbackInfo and offlinePlayback have already been overwritten.
                this.mediaId = Logger.getIdFromPlaybackInfo(this.playbackInfo);
            } catch (UnsupportedEncodingException | JSONException e) {
                // The stack trace is logged before the exception is replaced, because the thrown
                // IllegalArgumentException does not carry the cause.
                Logger.logError("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid playback info");
            }
            return this;
        }

        /**
         * Sets which custom player to use at runtime.
         *
         * @param customPlayerId Player id configured for end user
         * @deprecated use {@link #setCustomPlayer(String)}
         */
        @Deprecated
        public Builder setPlayerConfig(String customPlayerId) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.customPlayerId = customPlayerId;
            return this;
        }

        /**
         * Sets the preferred captions language.
         *
         * @param languageCode language code of captions/subtitle tracks to prefer. For e.g. "en" or "hi"
         */
        public Builder setPreferredCaptionsLanguage(@Nullable String languageCode) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.preferredCaptionsLanguage = languageCode;
            return this;
        }

        /**
         * Sets time to be resumed.
         *
         * @param timeMilliSec the seek time in milliseconds.
         */
        public Builder setResumeTime(int timeMilliSec) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Stored as given; if this is never called, the default Integer.MIN_VALUE remains.
            this.resumeTimeMs = timeMilliSec;
            return this;
        }

        /**
         * Sets the start & end positions of the clip and activates clip markers on the progress bar.
         *
         * @param startTimeMs start position in milliseconds
         * @param endTimeMs   end position in milliseconds
         */
        public Builder setClips(int startTimeMs, int endTimeMs) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // The int arguments widen to the long fields. Nothing is checked until build(): for
            // example, setClips(10000, 5000) is accepted here and build() then throws
            // IllegalArgumentException.
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            // This overload always turns clip markers on and leaves markerColor unchanged.
            this.showClipping = true;
            return this;
        }

        /**
         * Sets the start & end positions of the clip and enables/disables clip markers on the progress bar.
         *
         * @param startTimeMs  start position in milliseconds
         * @param endTimeMs    end position in milliseconds
         * @param showClipping If true, activates clip makers on the progressbar.
         *                     Otherwise, clip markers should not be shown (startPosition and endPosition are still used to allow restrict playback).
         */
        public Builder setClips(int startTimeMs, int endTimeMs, boolean showClipping) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.showClipping = showClipping;
            return this;
        }

        /**
         * Sets the start & end positions of the clip and enables/disables clip markers on the progress bar.
         *
         * @param startTimeMs  start position in milliseconds
         * @param endTimeMs    end position in milliseconds
         * @param showClipping if true clip markers are visible on the progress bar
         * @param markerColor  color of the clip markers to be used
         */
        public Builder setClips(int startTimeMs, int endTimeMs, boolean showClipping, @ColorInt int markerColor) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.showClipping = showClipping;
            this.markerColor = markerColor;
            return this;
        }

        /**
         * @see VdoInitParams#techOverride
         */
        public Builder setTechOverride(@NonNull String[] techOverride) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Null becomes an empty array so Builder(VdoInitParams) can later copy techOverride. A
            // non-null array is kept by reference, so the caller's later edits reach this builder
            // and any instance built from it.
            this.techOverride = (techOverride == null) ? new String[0] : techOverride;
            return this;
        }

        /**
         * Builds an instance with the specified {@code token}.
         * <p>
         * Identifier representing the loading of a video.
         *
         * @param token Identifier representing a singular loading a video.
         * @return A reference to a builder
         */
        public Builder setToken(@NonNull String token) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Resets offlinePlayback to false. A mediaId set earlier by setOfflinePlayback or
            // setPlaybackInfo is left in place.
            this.token = token;
            this.offlinePlayback = false;
            return this;
        }

        /**
         * @see VdoInitParams#skipMedia3VersionCheck
         * For internal use only
         */
        public Builder skipMedia3VersionCheck(){
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.skipMedia3VersionCheck = true;
            return this;
        }

        public Builder updateConfig(HashMap<String, Object> map) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // A null map keeps the current one. A non-null map replaces it entirely, without
            // merging, and is kept by reference.
            if(map != null) {
                this.configMap = map;
            }
            return this;
        }

        /**
         * Builds an instance with the specified {@code videoId}.
         *
         * <p>
         * Identifier representing the video to playback.
         *
         * @param videoId Identifier representing a singular loading a video.
         * @return A reference to a builder.
         */
        public Builder setVideoId(@NonNull String videoId) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            try {
                // As in createParamsWithToken, an encoding failure reaches the caller.
                String playbackInfo = Logger.encodeVideoId(videoId);
                this.playbackInfo = playbackInfo;
                this.offlinePlayback = false;
            } catch (Exception e) {
                throw new IllegalArgumentException("videoId is not in required format");
            }
            return this;
        }

        /**
         * Sets the language code denoting the set of the ui string resources used.
         *
         * @param languageCode language code denoting the set of the ui string resources used.
         */
        public Builder setPlayerLanguage(String languageCode) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            this.languageCode = languageCode;
            return this;
        }

        /**
         * Configures the media source for the specified URL without a license server URL.
         *
         * @param mediaUrl The media URL for the media source
         */
        public Builder configureMediaSource(@NonNull String mediaUrl) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Delegates with a null licenseUrl. syncScheduler is notified here and again inside
            // the two-argument overload.
            this.configureMediaSource(
                    mediaUrl,
                    null
            );
            return this;
        }

        /**
         * Configure the media url and the license server url.
         *
         * @param mediaUrl the media url of the video to load and play.
         * @param licenseUrl the license server url of the video to load and play.
         *
         */
        public Builder configureMediaSource(@NonNull String mediaUrl, @Nullable String licenseUrl) {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // Set
            this.mediaUrl = mediaUrl;
            this.licenseUrl = licenseUrl;
            // Extract video id
            String extractedVideoId = Logger.extractMediaId(mediaUrl);
            // mediaId is replaced from the URL before encoding, so it changes even when encoding
            // fails.
            this.mediaId = extractedVideoId;
            // Encode
            try {
                // An encoding failure reaches the caller. This method never changes
                // offlinePlayback or token.
                String playbackInfo = Logger.encodeVideoId(extractedVideoId);
                this.playbackInfo = playbackInfo;
            } catch (UnsupportedEncodingException | JSONException e) {
                throw new IllegalArgumentException("media URL is not in required format");
            }
            return this;
        }

        /**
         * Builds a new {@link VdoInitParams} instance with the current config.
         *
         * @return An instance with the current config.
         */
        public VdoInitParams build() {
            if(syncScheduler!=null)
                syncScheduler.logCaller();
            // techOverride and configMap are handed over by reference, so a reused builder shares
            // them with every instance it has built. Clip values are validated only inside this
            // constructor call.
            return new VdoInitParams(token, playbackInfo, preferredCaptionsLanguage, offlinePlayback, mediaId,
                    startTimeMs, endTimeMs, resumeTimeMs, showClipping, markerColor,
                    autoplay, forceLowestBitrate, forceHighestSupportedBitrate, maxVideoBitrateKbps,
                    techOverride, disableAnalytics, allowAdbDebugging, isAutoResumeEnabled, customPlayerId, configMap,
                    vdoMediaMetadata,skipMedia3VersionCheck, languageCode, mediaUrl, licenseUrl);
        }


    }
}
