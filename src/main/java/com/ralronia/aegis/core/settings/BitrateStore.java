/*
 * Keeps the viewer's playback settings in one private SharedPreferences file, opened on every call
 * through prefs(context), so the singleton holds no state of its own. Each getter returns a fixed
 * default when its key is absent, and each setter writes one key with apply, which updates memory
 * at once and writes to disk in the background.
 */
package com.ralronia.aegis.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

/** The viewer's last choices (maximum video bitrate, caption language, speed), kept across loads. */
public final class BitrateStore {

    private static final BitrateStore instance = new BitrateStore();

    public static BitrateStore getInstance() {
        return instance;
    }

    /**
     * Every getter and setter goes through this one file name, so all three settings live in the
     * same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vdo_player_settings", Context.MODE_PRIVATE);
    }

    /** 0 when nothing is stored. */
    public int getMaxBitrate(Context context) {
        return prefs(context).getInt("max_bitrate", 0);
    }

    public void save(Context context, int maxBitrate) {
        prefs(context).edit().putInt("max_bitrate", maxBitrate).apply();
    }

    public String getCaptionLanguage(Context context) {
        // Null when no language has been stored.
        return prefs(context).getString("caption_language", null);
    }

    public void setCaptionLanguage(Context context, String language) {
        prefs(context).edit().putString("caption_language", language).apply();
    }

    /** 1.0 when nothing is stored. */
    public float getPlaybackSpeed(Context context) {
        return prefs(context).getFloat("playback_speed", 1.0f);
    }

    public void setPlaybackSpeed(Context context, float speed) {
        prefs(context).edit().putFloat("playback_speed", speed).apply();
    }
}
