/*
 * Carries player settings made through the nested Builder, which starts at playback mode DEFAULT,
 * no download location and a 50000 ms buffer limit. build() passes the builder to the constructor,
 * which after super(builder) copies those three values onto fields inherited from PlayerSettings.
 * The copying Builder constructor reads them back through the static getters, so an existing
 * setting can be changed and rebuilt.
 */
package com.ralronia.aegis.player;

import android.content.Context;

import com.ralronia.aegis.core.playback.PlayerSettings;

public final class VdoPlayerSetting extends PlayerSettings {

    public VdoPlayerSetting(Builder builder) {
        super(builder);
        this.playbackMode = builder.vdoPlaybackMode;
        this.downloadLocation = builder.downloadLocation;
        this.maxBufferMs = builder.maxBufferMs;
    }

    public static final class Builder {
        public VdoPlaybackMode vdoPlaybackMode = VdoPlaybackMode.DEFAULT;

        public String downloadLocation;

        /**
         * Milliseconds, so the default is 50 seconds; no bound is checked on the value that is
         * set.
         */
        public int maxBufferMs = 50000;

        public Builder() {
        }

        /**
         * Copies all three values from the given setting; later changes to this builder do not
         * touch that setting.
         */
        public Builder(VdoPlayerSetting vdoPlayerSetting) {
            this.vdoPlaybackMode = getPlaybackMode(vdoPlayerSetting);
            this.downloadLocation = getDownloadLocation(vdoPlayerSetting);
            this.maxBufferMs = getMaxBufferMs(vdoPlayerSetting);
        }

        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(this);
        }

        /**
         * @return This Builder object to allow for chaining of calls to Builder methods.
         */
        public Builder setDownloadLocation(String downloadLocation) {
            this.downloadLocation = downloadLocation;
            return this;
        }

        public Builder setMaxBufferMs(int maxBufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public Builder setPlaybackBehavior(final VdoPlaybackMode vdoPlaybackMode) {
            this.vdoPlaybackMode = vdoPlaybackMode;
            return this;
        }
    }

    public enum VdoPlaybackMode {
        DEFAULT,
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        CONTINUE_PLAYBACK_ON_APP_EXIT,
    }

    public static VdoPlaybackMode getPlaybackMode(VdoPlayerSetting vdoPlayerSetting) {
        return vdoPlayerSetting.playbackMode;
    }

    public static String getDownloadLocation(VdoPlayerSetting vdoPlayerSetting) {
        return vdoPlayerSetting.downloadLocation;
    }

    public static int getMaxBufferMs(VdoPlayerSetting vdoPlayerSetting) {
        return vdoPlayerSetting.maxBufferMs;
    }

    /**
     * Saving goes through the inherited saveSettings with the given context; this method adds
     * nothing of its own.
     */
    public void applySettings(Context appContext) {
        saveSettings(appContext);
    }
}
