/*
 * Keeps the SDK's small persistent values (viewer id, message packs, languages) in one private
 * SharedPreferences file behind a lazily created singleton. Plain strings go through getString and
 * putString. A language is stored as a JSON string under "language_" plus its path, so
 * saveLanguage and getCachedLanguage must build the same key for a language to be found again.
 */
package com.ralronia.aegis.core.manifest;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.core.meta.LanguageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small key-value store of the SDK (viewer id, error message packs, languages), kept in
 * SharedPreferences.
 */
public final class LocalStore {

    private static LocalStore instance;

    private final SharedPreferences prefs;

    private LocalStore(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the Activity
        // or Service that happened to call first.
        prefs = context.getApplicationContext().getSharedPreferences("vdo_local_store", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot each build an instance; only the first call's
     * context is used and later contexts are ignored.
     */
    public static synchronized LocalStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocalStore(context);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but the new value is already visible to
        // getString on this same prefs object.
        prefs.edit().putString(key, value).apply();
    }

    /** Keeps the language under its path, so getCachedLanguage can find it. */
    public void saveLanguage(LanguageInfo language) {
        try {
            JSONObject json = new JSONObject()
                    .put("code", language.getCode())
                    .put("name", language.getName())
                    .put("path", language.getPath())
                    .put("version", language.getVersion())
                    .put("description", language.getDescription());
            // A language with a null path is stored under "language_null".
            putString("language_" + language.getPath(), json.toString());
        } catch (JSONException e) {
            Logger.logError("LocalStore", e.toString());
        }
    }

    /** The language saved under path, or null. */
    public LanguageInfo getCachedLanguage(String path) {
        String stored = getString("language_" + path);
        if (stored == null) return null;
        try {
            JSONObject json = new JSONObject(stored);
            // A missing version reads back as 0, and a missing text field reads back as null. A
            // stored value that is not valid JSON is treated like a miss.
            return new LanguageInfo(json.optString("code", null), json.optString("name", null),
                    json.optString("path", null), json.optInt("version"), json.optString("description", null));
        } catch (JSONException e) {
            return null;
        }
    }
}
