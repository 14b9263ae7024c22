/*
 * Holds the playback mode, download location and buffering goal copied from a VdoPlayerSetting
 * builder and writes them to a private SharedPreferences file. Static helpers read the requested
 * and playing playback modes, falling back to the DEFAULT mode's string, and write the playing
 * mode. saveSettings writes the requested mode, while the playing mode is written only through
 * setVdoPlayingPlaybackMode.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.player.VdoPlayerSetting;

public abstract class PlayerSettings {

    public static final String VDO_PREFERENCES_FILE_NAME = "com_ralronia_aegis_setting";
    public static final String VDO_REQUESTED_PLAYBACK_MODE = "VDO_REQUESTED_PLAYBACK_MODE";
    public static final String VDO_PLAYING_PLAYBACK_MODE = "VDO_PLAYING_PLAYBACK_MODE";

    protected VdoPlayerSetting.VdoPlaybackMode playbackMode;
    protected String downloadLocation;
    protected int maxBufferMs;

    /**
     * Returns the DEFAULT mode's string when nothing has been stored under this key.
     */
    public static String getVdoPlayingPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(VDO_PLAYING_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
    }

    public static String getVdoRequestedPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(VDO_REQUESTED_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
    }

    public static void setVdoPlayingPlaybackMode(Context context, String playbackModeString) {
        SharedPreferences prefs = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(VDO_PLAYING_PLAYBACK_MODE, playbackModeString).apply();
    }

    /**
     * playbackMode must not be null, since saveSettings calls toString on it.
     */
    public PlayerSettings(VdoPlayerSetting.Builder builder) {

        this.playbackMode = builder.vdoPlaybackMode;
        this.downloadLocation = builder.downloadLocation;
        this.maxBufferMs = builder.maxBufferMs;

    }

    /**
     * Each value is applied in its own edit, in memory at once and to disk asynchronously; the
     * download-location and buffering-goal keys are literals with no matching readers here.
     */
    public void saveSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("VDO_DOWNLOAD_LOCATION", this.downloadLocation).apply();
        prefs.edit().putString(VDO_REQUESTED_PLAYBACK_MODE, this.playbackMode.toString()).apply();
        prefs.edit().putInt("BUFFERING_GOAL_MS", this.maxBufferMs).apply();
    }
}
