/*
 * Holds one playback failure as fixed values and turns it into a JSON object for reporting or a
 * one-line string for logs; a null url or response is stored as "NA", so neither output carries a
 * null for them.
 */
package com.ralronia.aegis.core.playback;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackError {
    public final String name;
    public final int errorCode;
    public final String url;
    public final String response;
    public final boolean muted;

    /**
     * Same as the five-argument form with muted set to false.
     */
    public PlaybackError(String name, int errorCode, String url, String response) {
        this.name = name;
        this.errorCode = errorCode;
        this.url = url != null ? url : "NA";
        this.response = response != null ? response : "NA";
        this.muted = false;
    }

    public PlaybackError(String name, int errorCode, String url, String response, boolean muted) {
        this.name = name;
        this.errorCode = errorCode;
        this.url = url != null ? url : "NA";
        this.response = response != null ? response : "NA";
        this.muted = muted;
    }

    /**
     * The response is written under the key "desc"; if any put throws a JSONException, the partly
     * filled object is dropped and an empty JSONObject is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", this.name);
            json.put("errorCode", this.errorCode);
            json.put("url", this.url);
            json.put("desc", this.response);
            json.put("isMuted", muted);
            return json;
        } catch (JSONException e) {
        }

        return new JSONObject();
    }

    @Override
    public String toString() {
        return ("name = " + this.name
                + ", statusCode = " + this.errorCode
                + ", url = " + this.url
                + ", response = " + this.response);
    }
}
