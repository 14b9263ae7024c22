/*
 * Holds an ordered list of string key/value pairs that describe one offline download, and moves it
 * between three forms: a JSON string (toJson and fromJson), an Android Parcel, and the request
 * data of a media3 Download. The Builder fixes the order: nine named entries first, then one entry
 * whose value is a JSON object mapping "h_<index>" keys to media part names. fromJson rebuilds
 * through the same Builder, so a JSON round trip keeps that key order. Readers such as
 * SpecConverter pull single values back out with getValue.
 */
package com.ralronia.aegis.core.offline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.manifest.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * internal holder class
 * contains string key-value pair entries of an offline download service spec
 * can be marshalled as a JSON object
 * allows concatenation and extraction of key-value pairs
 */
public final class DlServiceSpec implements Parcelable {

    // keys
    static final String KEY_THUMBNAIL = "dss.meta";
    static final String KEY_MEDIAL_LOCATOR_ID = "dss.mid";
    static final String KEY_MANIFEST_LOCATOR = "dss.loc";
    static final String KEY_MANIFEST_PART_NAME = "dss.manf";
    static final String KEY_MEDIA_PART_NAME_PREFIX = "dss.pos";
    static final String KEY_LICENSE_SERVERS = "dss.lic";
    static final String KEY_FB_LIC_SERVERS = "dss.fbservers";
    static final String KEY_LICENSE_TOKEN_PARAMS = "dss.lictokenparams";
    static final String KEY_DL_OPTIONS = "dss.dlopts";
    static final String KEY_DL_TYPE = "dss.type";

    // values
    public final List<KeyValue> entries;

    /**
     * Builds a {@link DlServiceSpec} instance
     */
    public static class Builder {

        /**
         * build hands this same list to the constructor rather than a copy, so the built spec and
         * the builder share it.
         */
        public final ArrayList<KeyValue> entries = new ArrayList<>();
        /**
         * Collects position entries until build serialises them into a single string value.
         */
        public final JSONObject positions = new JSONObject();

        public Builder(
                String mediaLocatorId,
                String manifestLocator,
                String downloadType,
                String thumbnail,
                String manifestPartName,
                String licenseServers,
                String fballServersString,
                String licenseTokenParams,
                String downloadOptions) {

            entries.add(new KeyValue(KEY_MEDIAL_LOCATOR_ID, mediaLocatorId));
            entries.add(new KeyValue(KEY_MANIFEST_LOCATOR, manifestLocator));
            entries.add(new KeyValue(KEY_DL_TYPE, downloadType));
            entries.add(new KeyValue(KEY_THUMBNAIL, thumbnail));
            entries.add(new KeyValue(KEY_MANIFEST_PART_NAME, manifestPartName));
            entries.add(new KeyValue(KEY_LICENSE_SERVERS, licenseServers));
            entries.add(new KeyValue(KEY_FB_LIC_SERVERS, fballServersString));
            entries.add(new KeyValue(KEY_LICENSE_TOKEN_PARAMS, licenseTokenParams));
            entries.add(new KeyValue(KEY_DL_OPTIONS, downloadOptions));
        }

        /**
         * Ignores negative indexes and empty part names. A repeated index overwrites the earlier
         * name: addPosition(720, "a") followed by addPosition(720, "b") leaves {"h_720":"b"}.
         */
        public Builder addPosition(int representationIndex, String partName) throws JSONException {
            if (representationIndex >= 0 && !Logger.isEmpty(partName)) {
                positions.put("h_" +
                        String.valueOf(representationIndex), partName);
            }
            return this;
        }

        public DlServiceSpec build() {
            // Positions always become the last entry, stored as a JSON string, which is "{}" when
            // no position was added.
            String pos = positions.toString();
            entries.add(new KeyValue(KEY_MEDIA_PART_NAME_PREFIX, pos));
            return new DlServiceSpec(entries);
        }
    }

    public DlServiceSpec(ArrayList<KeyValue> entries) {
        this.entries = entries;
    }

    // marshal
    public String toJson() throws JSONException {
        // org.json removes a key when put is given a null value, so null entries such as absent
        // fallback servers do not appear in the output.
        JSONObject spec = new JSONObject();
        for (KeyValue entry : entries) {
            spec.put(entry.key, entry.value);
        }
        return spec.toString();
    }

    /**
     * unmarshal
     */
    public static DlServiceSpec fromJson(String jsonEncodedEntries) throws JSONException {
        JSONObject spec = new JSONObject(jsonEncodedEntries);

        // build
        String fbServers = spec.optString(KEY_FB_LIC_SERVERS, null);
        // Fallback servers are read with optString because toJson omits null values. Every other
        // key is required, and getString throws JSONException when one is missing.
        Builder builder = new Builder(
                spec.getString(KEY_MEDIAL_LOCATOR_ID),
                spec.getString(KEY_MANIFEST_LOCATOR),
                spec.getString(KEY_DL_TYPE),
                spec.getString(KEY_THUMBNAIL),
                spec.getString(KEY_MANIFEST_PART_NAME),
                spec.getString(KEY_LICENSE_SERVERS),
                fbServers,
                spec.getString(KEY_LICENSE_TOKEN_PARAMS),
                spec.getString(KEY_DL_OPTIONS));

        // The positions entry is a JSON object encoded as a string, so it has to be parsed a
        // second time.
        JSONObject pos = new JSONObject(spec.getString(DlServiceSpec.KEY_MEDIA_PART_NAME_PREFIX));

        Iterator<String> keys = pos.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys look like "h_720", and the text after the first underscore gives the index,
            // here 720. A key without an underscore, or with a non-numeric suffix, throws an
            // unchecked exception.
            int representationIndex = Integer.parseInt(key.split("_")[1]);
            builder.addPosition(representationIndex, pos.getString(key));
        }

        return builder.build();
    }

    /**
     * Linear search that returns the value of the first entry with an equal key. A null argument
     * or an absent key returns null.
     */
    public String getValue(String key) {
        for (KeyValue entry : entries) {
            if (entry.key.equals(key)) {
                return entry.value;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count and then each key and value. The Parcel constructor reads them in
        // exactly this order, so the two must change together.
        dest.writeInt(entries.size());
        for (KeyValue entry : entries) {
            dest.writeString(entry.key);
            dest.writeString(entry.value);
        }
    }

    public DlServiceSpec(Parcel in) {
        int n = in.readInt();
        // Reads n key/value pairs into a new list, in the order writeToParcel wrote them.
        entries = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            entries.add(new KeyValue(in.readString(), in.readString()));
        }
    }

    public static final Creator<DlServiceSpec> CREATOR = new Creator<DlServiceSpec>() {
        @Override
        public DlServiceSpec createFromParcel(Parcel source) {
            return new DlServiceSpec(source);
        }

        @Override
        public DlServiceSpec[] newArray(int size) {
            return new DlServiceSpec[size];
        }
    };

    public static final class KeyValue {
        public final String key;
        public final String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * get the internal holder for service spec from the corresponding {@link Download} object
     * @param download corresponding download object
     * @return internal holder if available in the download, else null
     */
    public static DlServiceSpec fromDownload(Download download, Context context){

        // Each stage tolerates failure. Any parse error is logged, reported through OfflineStore,
        // and turned into a null return.
        JSONObject reqDataJson = null;
        try {
            // request.data must be a UTF-8 JSON object whose "dlspec" string field holds text in
            // the format toJson produces.
            String data = new String(download.request.data, Charsets.UTF_8);
            reqDataJson = new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            Logger.logError("DlServiceSpec", Log.getStackTraceString(e));
        }
        String dlSpecJson = null;
        if (reqDataJson != null) {
            try {
                dlSpecJson = reqDataJson.getString("dlspec");
            } catch (JSONException | NullPointerException e) {
                Logger.logError("DlServiceSpec", Log.getStackTraceString(e));
            }
        }
        // Runs even when an earlier stage failed and left dlSpecJson null. Only failures that
        // reach this catch are reported to OfflineStore and turned into a null return.
        try {
            return fromJson(dlSpecJson);
        }
        catch (JSONException | NullPointerException e) {
            Logger.logError("DlServiceSpec", Log.getStackTraceString(e));
            OfflineStore.getInstance(context).report(e, dlSpecJson, true);
            return null;
        }

    }
}
