package com.ralronia.aegis.core.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.config.Endpoints;
import com.ralronia.aegis.core.database.DatabaseHelper;
import com.ralronia.aegis.core.metadata.StreamInfo;
import com.ralronia.aegis.core.metadata.UsageRecord;
import com.ralronia.aegis.media.MediaInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store over "vdo_offline.db" (see {@link DatabaseHelper}): resume positions, legacy offline
 * entries, download sessions, meta of played media, pre-cached meta and posters, deferred
 * deletions, usage counts and crash logs. Also records crashes and handled errors.
 */
public final class OfflineStore {
    private static final String TAG = "OfflineStore";
    private static OfflineStore instance;

    /** Which legacy tables queryLeftoverEntries reads: offline_vdos and vdo_queue. */
    public enum DataFetchConfig { BOTH }

    public final DatabaseHelper dbHelper;
    public DataFetchConfig dataFetchConfig = DataFetchConfig.BOTH;

    private OfflineStore(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    public static synchronized OfflineStore getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineStore(context.getApplicationContext());
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return dbHelper.getWritableDatabase();
    }

    /** First column of the first row, or null when there is none. */
    private String queryString(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private HashSet<String> queryIds(String sql, String... args) {
        HashSet<String> ids = new HashSet<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    // ---- resume positions (auto_resume) ----

    /** The stored position and the time it was last played, or null when none is stored. */
    public Pair<String, Date> loadResume(String mediaId) {
        try (Cursor c = db().rawQuery("SELECT position, last_played_at FROM auto_resume WHERE mediaId = ?",
                new String[]{mediaId})) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new Pair<>(c.getString(0), c.isNull(1) ? null : new Date(c.getLong(1)));
        }
    }

    /** Stores the position and marks the media as played now. */
    public void storeResume(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("position", position);
        values.put("last_played_at", System.currentTimeMillis());
        db().insertWithOnConflict("auto_resume", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Forgets the position. The row itself, with its last played time, goes only with deleteRow. */
    public void clearResume(String mediaId, boolean deleteRow) {
        if (deleteRow) {
            db().delete("auto_resume", "mediaId = ?", new String[]{mediaId});
        } else {
            ContentValues values = new ContentValues();
            values.putNull("position");
            db().update("auto_resume", values, "mediaId = ?", new String[]{mediaId});
        }
    }

    /** The media stopped being the current item: its last played time becomes now. */
    public void onMediaFinished(String mediaId) {
        ContentValues values = new ContentValues();
        values.put("last_played_at", System.currentTimeMillis());
        db().update("auto_resume", values, "mediaId = ?", new String[]{mediaId});
    }

    /** Last played times of the given media; media never played are left out. */
    public Map<String, Date> getLastPlayedTimes(String[] mediaIds) {
        Map<String, Date> times = new HashMap<>();
        for (String mediaId : mediaIds) {
            Pair<String, Date> resume = loadResume(mediaId);
            if (resume != null && resume.second != null) {
                times.put(mediaId, resume.second);
            }
        }
        return times;
    }

    // ---- legacy offline entries (offline_vdos, vdo_queue) ----

    public void setDataFetchConfig(DataFetchConfig dataFetchConfig) {
        this.dataFetchConfig = dataFetchConfig;
    }

    /** Media ids of cancelled or deleted entries, in a "mediaId" column. The caller closes it. */
    public Cursor queryLeftoverEntries() {
        return db().rawQuery("SELECT mediaId FROM offline_vdos WHERE cancelled = 1 OR deleted = 1 "
                + "UNION SELECT mediaId FROM vdo_queue WHERE cancelled = 1 OR deleted = 1", null);
    }

    /**
     * Statuses of the live entries, filtered by media id and status when those are given. The
     * DownloadStatus objects are made through its constructor by name, so this store does not
     * wait for the download classes DownloadStatus needs to compile.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> queryStatuses(String[] mediaIds, int[] statuses) {
        List<T> list = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT mediaId, title, description, durationMs, filePath, status, "
                + "reason, error, lastModTime, totalSize, bytesDownloaded, downloadPercent, posters "
                + "FROM offline_vdos WHERE IFNULL(cancelled, 0) = 0 AND IFNULL(deleted, 0) = 0", null)) {
            Constructor<?> downloadStatus = Class.forName("com.ralronia.aegis.offline.DownloadStatus")
                    .getConstructors()[0];
            while (c.moveToNext()) {
                String mediaId = c.getString(0);
                int status = c.getInt(5);
                if (mediaIds != null && !contains(mediaIds, mediaId) || statuses != null && !contains(statuses, status)) {
                    continue;
                }
                MediaInfo mediaInfo = new MediaInfo(2, mediaId, c.getString(1), c.getString(2), c.getLong(3));
                long lastModified = c.getLong(8);
                list.add((T) downloadStatus.newInstance(mediaInfo, c.getString(4), status, c.getInt(6),
                        c.getString(7), lastModified, lastModified, c.getLong(9), c.getLong(10), c.getInt(11),
                        c.getString(12), false, null, null));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static boolean contains(String[] ids, String id) {
        for (String s : ids) {
            if (s.equals(id)) return true;
        }
        return false;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }

    /** The DRM key set id, Base64. */
    public String getDrmKeySetId(String mediaId) {
        return queryString("SELECT keyId FROM offline_vdos WHERE mediaId = ?", mediaId);
    }

    private JSONObject getDlSpec(String mediaId) throws JSONException {
        String dlspec = queryString("SELECT dlspec FROM offline_vdos WHERE mediaId = ?", mediaId);
        return dlspec == null ? null : new JSONObject(dlspec);
    }

    /** The licence URL ("dss.lic") from the entry's download spec. */
    public String getLicenseUrl(String mediaId) throws JSONException {
        JSONObject spec = getDlSpec(mediaId);
        return spec == null ? null : spec.optString("dss.lic", null);
    }

    /** The meta ("dss.meta") and licence URL ("dss.lic") of a stored entry, or null. */
    public Endpoints getEndpoints(String mediaId) {
        try {
            JSONObject spec = getDlSpec(mediaId);
            if (spec == null || !spec.has("dss.meta")) {
                return null;
            }
            return new Endpoints(spec.optString("dss.loc"), spec.optString("dss.manf"),
                    spec.getString("dss.meta"), spec.optString("dss.lic"));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /** The system DownloadManager ids, as {"dmsIds":{...}} JSON. */
    public String getDmsIds(String mediaId) {
        return queryString("SELECT dlIdentifiers FROM offline_vdos WHERE mediaId = ?", mediaId);
    }

    public String getStorageFolder(String mediaId) {
        return queryString("SELECT filePath FROM offline_vdos WHERE mediaId = ?", mediaId);
    }

    public void deleteEntry(String mediaId) {
        db().delete("offline_vdos", "mediaId = ?", new String[]{mediaId});
        db().delete("vdo_queue", "mediaId = ?", new String[]{mediaId});
    }

    // ---- deferred deletions (deletion_entry) ----

    /**
     * Hidden media wait for deletion. A new entry may be deleted (canDelete 1) until playback
     * marks it otherwise through updateEntry.
     */
    public void setMediaHidden(String mediaId, boolean hidden) {
        if (hidden) {
            ContentValues values = new ContentValues();
            values.put("mediaId", mediaId);
            values.put("canDelete", 1);
            db().insertWithOnConflict("deletion_entry", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            removeMedia(mediaId);
        }
    }

    /** Marks whether a hidden entry may be deleted now: false while it plays, true after. */
    public void updateEntry(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("canDelete", canDelete ? 1 : 0);
        db().update("deletion_entry", values, "mediaId = ?", new String[]{mediaId});
    }

    public HashSet<String> getHiddenMediaIds() {
        return queryIds("SELECT mediaId FROM deletion_entry");
    }

    /** Hidden media that may be deleted now. */
    public HashSet<String> getPendingRemovals() {
        return queryIds("SELECT mediaId FROM deletion_entry WHERE canDelete = 1");
    }

    public boolean containsMedia(String mediaId) {
        return queryString("SELECT mediaId FROM deletion_entry WHERE mediaId = ?", mediaId) != null;
    }

    public void removeMedia(String mediaId) {
        db().delete("deletion_entry", "mediaId = ?", new String[]{mediaId});
    }

    // ---- download analytics sessions (sessions) ----

    public String getSessionId(String mediaId) {
        return queryString("SELECT sessionId FROM sessions WHERE mediaId = ?", mediaId);
    }

    public void saveSessionId(String mediaId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("sessionId", sessionId);
        db().insertWithOnConflict("sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeSession(String mediaId) {
        db().delete("sessions", "mediaId = ?", new String[]{mediaId});
    }

    // ---- meta of played media (media_item_detail) ----

    /** Keeps the meta and its licence URL (read back by getAnnotationCode) for offline playback. */
    public void saveMeta(String mediaId, String sessionId, String meta, String licenseUrl) {
        ContentValues values = new ContentValues();
        values.put("media_Id", mediaId);
        values.put("cs_session_id", sessionId);
        values.put("meta_data", meta);
        values.put("b64Annotations", licenseUrl);
        db().insertWithOnConflict("media_item_detail", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getOfflineMeta(String mediaId) {
        return queryString("SELECT meta_data FROM media_item_detail WHERE media_Id = ?", mediaId);
    }

    public String getAnnotationCode(String mediaId) {
        return queryString("SELECT b64Annotations FROM media_item_detail WHERE media_Id = ?", mediaId);
    }

    // ---- pre-cache (pre_cache_album_art) ----

    /** Meta cached for a meta URL path and language; a null language matches only null. */
    public String getCachedMeta(String metaPath, String languageCode) {
        if (languageCode == null) {
            return queryString("SELECT meta_data FROM pre_cache_album_art WHERE meta_url = ? "
                    + "AND language_code IS NULL", metaPath);
        }
        return queryString("SELECT meta_data FROM pre_cache_album_art WHERE meta_url = ? "
                + "AND language_code = ?", metaPath, languageCode);
    }

    public void store(String mediaId, String uri, String filePath, String metaUrl,
                      String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("uri", uri);
        values.put("file_path", filePath);
        values.put("meta_url", metaUrl);
        values.put("language_code", languageCode);
        values.put("meta_data", metaData);
        db().insertWithOnConflict("pre_cache_album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long count() {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM pre_cache_album_art", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Keeps the 10 newest entries; older ones go with their poster files. */
    public void trim(Context context) {
        List<String[]> old = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT _id, file_path FROM pre_cache_album_art ORDER BY _id DESC "
                + "LIMIT -1 OFFSET 10", null)) {
            while (c.moveToNext()) {
                old.add(new String[]{c.getString(0), c.getString(1)});
            }
        }
        for (String[] entry : old) {
            if (entry[1] != null) {
                new File(entry[1]).delete();
            }
            db().delete("pre_cache_album_art", "_id = ?", new String[]{entry[0]});
        }
    }

    public void clear() {
        db().delete("pre_cache_album_art", null, null);
    }

    /** The local poster file stored for an image URL, or null. */
    public String getDownloadedFilePath(String url) {
        if (url == null) {
            return null;
        }
        return queryString("SELECT file_path FROM pre_cache_album_art WHERE uri = ?", url);
    }

    // ---- usage counts (usage_log) ----

    /** Counts one call of className.methodName. */
    public void log(String methodName, String className) {
        int hash = (className + "." + methodName).hashCode();
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("method_name", methodName);
        values.put("class_name", className);
        SQLiteDatabase db = db();
        db.insertWithOnConflict("usage_log", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.execSQL("UPDATE usage_log SET count = count + 1, is_updated = 1 WHERE hash = ?", new Object[]{hash});
    }

    public List<UsageRecord> getUsageRecords() {
        List<UsageRecord> records = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT class_name, method_name, count FROM usage_log", null)) {
            while (c.moveToNext()) {
                records.add(new UsageRecord(c.getString(0), c.getString(1), c.getInt(2)));
            }
        }
        return records;
    }

    public void clearUsageRecords() {
        db().delete("usage_log", null, null);
    }

    // ---- crashes and handled errors (crash_log) ----

    /** Stores the stack trace with its data, the UTC time, the SDK version and whether it was handled. */
    public void report(Throwable throwable, String data, boolean handled) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        values.put("stacktrace", Log.getStackTraceString(throwable));
        values.put("crash_data", data);
        values.put("timestamp", formatter.format(new Date()));
        values.put("sdk_version", "1.28.11");
        values.put("is_handled", handled ? 1 : 0);
        db().insert("crash_log", null, values);
    }

    /**
     * Crash records as StreamInfo: codec the stack trace, label the data, mimeType the time,
     * language the SDK version, selected the handled flag.
     */
    public List<StreamInfo> getCrashLogs() {
        List<StreamInfo> logs = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT stacktrace, crash_data, timestamp, sdk_version, is_handled "
                + "FROM crash_log", null)) {
            while (c.moveToNext()) {
                StreamInfo info = new StreamInfo();
                info.setCodec(c.getString(0));
                info.setLabel(c.getString(1));
                info.setMimeType(c.getString(2));
                info.setLanguage(c.getString(3));
                info.setSelected(c.getInt(4) == 1);
                logs.add(info);
            }
        }
        return logs;
    }

    /** Deletes the first count rows, those a getCrashLogs call read; rows stored since then stay. */
    public void clearCrashLogs(int count) {
        db().delete("crash_log", "_id IN (SELECT _id FROM crash_log ORDER BY _id LIMIT ?)", new String[]{String.valueOf(count)});
    }
}
