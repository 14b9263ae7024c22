/*
 * Keeps one process-wide set of localized error messages and player UI strings, plus a text
 * direction flag, each parsed from JSON and cached in LocalStore. getInstance builds the single
 * instance on first use and fills it only from what LocalStore already holds for English and for
 * the language packet. Later calls to loadErrorMessages or loadDirection store fresh JSON and then
 * rebuild the in-memory data. Calls with null or empty JSON reload the stored copy instead. The
 * getters read the shared maps and the direction field, which a reload changes in place.
 */
package com.ralronia.aegis.core.messages;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralronia.aegis.core.manifest.LocalStore;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessage;

/**
 * Holds the error messages by code and the player UI strings for one language, plus the text
 * direction. Both are kept in LocalStore, so a later call without JSON reloads the last stored
 * copy.
 */
public class ErrorMsgProvider {

    static final String TAG = "ErrorMdgProvider";

    /**
     * Null until the first getInstance call; peekInstance returns it as is, so its callers must
     * handle null.
     */
    public static volatile ErrorMsgProvider instance;

    public final HashMap<Integer, ErrorMessage> errorsByCode = new HashMap<>();

    public final HashMap<String, String> uiStrings = new HashMap<>();
    /**
     * Becomes 1 only when the language JSON has DIRECTION exactly "rtl"; any other value, or a
     * packet that fails to parse, gives 0.
     */
    public int direction = 0; // LTR by default

    public static synchronized ErrorMsgProvider getInstance(Context context) {
        if (instance == null) {
            // Null JSON makes both loaders read only LocalStore, so if it holds nothing for these
            // keys the maps stay empty and direction stays 0.
            instance = new ErrorMsgProvider();
            // load default errors map
            instance.loadErrorMessages(context, null, "en");
            instance.loadDirection(context, null);
        }
        return instance;
    }

    public static synchronized ErrorMsgProvider peekInstance() {
        return instance;
    }

    // parse and update error messages json and language (optional) params
    public void loadErrorMessages(Context context, String errorMsgJson, String lang) {
        final String errorMessage = "errors_message";
        HashMap<Integer, ErrorMessage> errorMessageMap = new HashMap<>();
        HashMap<String, String> uiStringsMap = new HashMap<>();

        // Messages are kept per language, e.g. lang "fr" gives the key errors_message_fr, so
        // loading one language does not overwrite another's copy.
        final String identifier = errorMessage + "_" + lang;
        // store :
        LocalStore ls = LocalStore.getInstance(context);
        // Read before the put below so that a failed parse can write this previous copy back.
        final String storedJson = ls.getString(identifier);
        if (errorMsgJson != null) ls.putString(identifier, errorMsgJson);

        // load :
        if (errorMsgJson == null || errorMsgJson.isEmpty()) {
            errorMsgJson = ls.getString(identifier);
        }
        // With no JSON given or stored, the block is skipped and the current maps keep their
        // contents.
        if (errorMsgJson != null && !errorMsgJson.isEmpty()) {
            try {
                final JSONObject packet = new JSONObject(errorMsgJson);
                final JSONObject uiStrings = packet.getJSONObject("DICTIONARY").getJSONObject("PLAYER_UI");
                final JSONObject errorCodes = packet.getJSONObject("DICTIONARY").getJSONObject("ERROR_CODES");
                // Expected shape: DICTIONARY.PLAYER_UI holds UI strings, DICTIONARY.ERROR_CODES
                // holds one text per subsystem name, and ERROR_CODE_MAP gives each name an object
                // with a codes array; a missing key throws and ends the parse.
                final JSONObject errorSubSystemMap = packet.getJSONObject("ERROR_CODE_MAP");

                final Iterator<String> api = errorSubSystemMap.keys();
                while (api.hasNext()) {
                    final String name = api.next();
                    final JSONArray listOfCodes = errorSubSystemMap.getJSONObject(name).getJSONArray("codes");
                    // Throws if ERROR_CODES has no entry for this name, which ends the parse at
                    // this point and keeps the maps as they were.
                    final String nameMsg = errorCodes.getString(name);
                    for (int k = 0; k < listOfCodes.length(); ++k) {
                        int errorCode = listOfCodes.getInt(k);
                        // A code listed under two names keeps the entry from whichever name the
                        // iterator reaches later.
                        errorMessageMap.put(errorCode, new ErrorMessage(errorCode, name, nameMsg));
                    }
                }

                final Iterator<String> ui = uiStrings.keys();
                while (ui.hasNext()) {
                    String name = ui.next();
                    // optString never returns null, so every stored UI value is a string.
                    uiStringsMap.put(name, uiStrings.optString(name));
                }
            } catch (Exception e) {
                Logger.logError(TAG, Log.getStackTraceString(e));
                // JSON that does not parse whole changes nothing: the stored copy and the maps
                // stay the last good ones.
                ls.putString(identifier, storedJson);
                return;
            }

            // Reached only after the whole packet parsed, so a failed parse leaves the previous
            // messages in place.
            errorsByCode.clear();
            errorsByCode.putAll(errorMessageMap);

            this.uiStrings.clear();
            this.uiStrings.putAll(uiStringsMap);
        }
    }

    /**
     * Same store-then-load pattern as loadErrorMessages, but under the single key LANGUAGE for
     * every language; a parse failure is logged and treated as ltr, and the stored copy is not
     * restored.
     */
    public void loadDirection(Context context, String languageJSON){
        String identifier ="LANGUAGE";
        String langDirection ="ltr";
        // store :
        LocalStore ls = LocalStore.getInstance(context);
        if (languageJSON != null) ls.putString(identifier,languageJSON);

        // load :
        if (languageJSON == null || languageJSON.isEmpty()) {
            languageJSON = ls.getString(identifier);
        }
        if(languageJSON != null && !languageJSON.isEmpty()){
            try {
                final JSONObject packet = new JSONObject(languageJSON);
                 langDirection = packet.optString("DIRECTION","ltr");

            } catch (JSONException e) {
                Logger.logError(TAG, Log.getStackTraceString(e));
            }
            // Case-sensitive, so "RTL" gives direction 0.
            if("rtl".equals(langDirection)){
                direction = 1;
            }
            else
                direction = 0;
        }
    }

    /**
     * Returns the live map, not a copy: callers see later reloads, and any change they make alters
     * the provider's data.
     */
    public Map<Integer, ErrorMessage> getErrors() {
        return errorsByCode;
    }

    public int getDirection(){
        return direction;
    }

    /**
     * Stored values are never null, so defaultValue comes back only for keys that are absent.
     */
    public String getMessage(String key, String defaultValue) {
        return uiStrings.get(key) == null ? defaultValue : uiStrings.get(key);
    }
}
