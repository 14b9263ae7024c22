/*
 * Creates and migrates the local SQLite database that holds records of downloaded media (file
 * path, download status and progress), a download queue, playback sessions and resume positions,
 * deletion flags, usage counters, crash records, per-media details and cached album art.
 * SQLiteOpenHelper calls onCreate when the database does not exist yet, and calls onUpgrade when
 * the stored version is below the one passed to the constructor. onCreate builds the full current
 * schema in one pass. onUpgrade picks the one branch that matches the stored version and adds only
 * what that version lacks. The ALTER strings are fields shared by those branches.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralronia.aegis.core.manifest.Logger;

public final class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * ALTER statements reused by the upgrade branches; SQLite's ADD COLUMN fails when the column
   * already exists, so each may run only against a table that lacks it.
   */
  public final String alterAutoResumeAddLastPlayedAt = "ALTER TABLE auto_resume ADD COLUMN "
      + "last_played_at INTEGER";
  public final String alterCrashLogAddCrashData = "ALTER TABLE crash_log ADD COLUMN "
      + "crash_data TEXT";
  public final String alterCrashLogAddSdkVersion = "ALTER TABLE crash_log ADD COLUMN "
      + "sdk_version TEXT";
  public final String alterCrashLogAddIsHandled = "ALTER TABLE crash_log ADD COLUMN "
      + "is_handled INTEGER DEFAULT 0";

  /**
   * The file name and schema version 9 are fixed here; raising the number needs a matching branch
   * in onUpgrade and the same change in onCreate, or fresh installs and upgraded ones end up with
   * different schemas.
   */
  public DatabaseHelper(Context context) {
    super(context, "vdo_offline.db", null, 9);
  }

  /**
   * Runs only when the database has no schema yet and creates all nine tables at the current
   * version; the result must equal what every onUpgrade branch leaves behind, since either path
   * has to reach the same schema.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    Logger.log("db", "create");
    // _id INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert without _id gets a fresh id.
    db.execSQL("CREATE TABLE offline_vdos (_id INTEGER PRIMARY KEY,mediaId TEXT,filePath TEXT,"
        + "mtype TEXT,manifest TEXT,posters TEXT,title TEXT,description TEXT,durationMs "
        + "INTEGER,cancelled INTEGER,deleted INTEGER,downloadStatus INTEGER,dlspec TEXT,"
        + "dlIdentifiers TEXT,status INTEGER,reason INTEGER,error TEXT,mobileReso INTEGER,keyId"
        + " TEXT,extras TEXT," + "totalSize INTEGER,bytesDownloaded INTEGER,downloadPercent "
        + "INTEGER,lastModTime TEXT,log TEXT )");
    db.execSQL("CREATE TABLE vdo_queue (_id INTEGER PRIMARY KEY,mediaId TEXT,cancelled INTEGER,"
        + "deleted INTEGER,dlspec TEXT,timeAdded TEXT,extras TEXT )");
    // UNIQUE(mediaId) allows one session row per media id; a second insert with the same id fails
    // unless the insert uses a conflict strategy such as replace.
    db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT,sessionId TEXT, " +
        "UNIQUE(mediaId) )");
    db.execSQL(
        "CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, "
            + "UNIQUE(mediaId) )");
    db.execSQL(
        "CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, " +
            "UNIQUE(mediaId) )");
    // One row per hash, with count and is_updated starting at 0 when an insert omits them.
    db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,"
        + "class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash)"
        + " )");
    db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,"
        + "timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
    db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
        + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
    // AUTOINCREMENT, unlike the other tables, stops ids from being reused after the highest row is
    // deleted; media_id is unique per row.
    db.execSQL(
        "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
            + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
  }

  /**
   * The checks use equality, not ranges, so at most one branch runs per upgrade and none falls
   * through into the next; a stored version with no branch here changes nothing. SQLiteOpenHelper
   * runs this inside a transaction, so an exception in any statement rolls the branch back and the
   * stored version stays unchanged.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.log("db", "upgrade");
    // Each branch brings a database of exactly that old version to the current schema.
    if (oldVersion == 8) {
      // A version-8 database differs from the current schema only by this table.
      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }
    // Version 7 also lacks media_item_detail; the two tables do not reference each other, so their
    // creation order does not matter.
    if (oldVersion == 7) {
      db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
          + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }

    // Local copies of the shared ALTER strings, used by the version 6 and version 5 branches
    // below.
    final String alterCrashLogAddIsHandled = this.alterCrashLogAddIsHandled;
    final String alterCrashLogAddSdkVersion = this.alterCrashLogAddSdkVersion;
    // Version 6 already has crash_log but without sdk_version and is_handled, so those columns are
    // added with ALTER rather than by recreating the table, which keeps its existing rows.
    if (oldVersion == 6) {
      db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
          + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
      db.execSQL(alterCrashLogAddSdkVersion);
      db.execSQL(alterCrashLogAddIsHandled);
      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }

    if (oldVersion == 5) {
      db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
          + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
      // Version 5 lacks crash_data as well as the two columns that version 6 lacks.
      db.execSQL(alterCrashLogAddCrashData);
      db.execSQL(alterCrashLogAddSdkVersion);
      // DEFAULT 0 gives existing and new rows the 0 that a freshly created crash_log gives.
      db.execSQL(alterCrashLogAddIsHandled);
      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }

    // Version 4 has no usage_log or crash_log at all, so both are created with their full current
    // columns; CREATE TABLE without IF NOT EXISTS would fail if either one existed.
    if (oldVersion == 4) {
      db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,"
          + "class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash)"
          + " )");
      db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,"
          + "timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
      db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
          + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }

    // Version 3 lacks deletion_entry, and its auto_resume has no last_played_at, so the column is
    // added with ALTER and saved positions are kept.
    if (oldVersion == 3) {
      db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
      db.execSQL(alterAutoResumeAddLastPlayedAt);
      db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,"
          + "class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash)"
          + " )");
      db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,"
          + "timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
      db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
          + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }

    // Version 2 has no auto_resume table, so it is created here with last_played_at already in
    // place.
    if (oldVersion == 2) {
      db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
      db.execSQL(
          "CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, "
              + "UNIQUE(mediaId) )");
      db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,"
          + "class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash)"
          + " )");
      db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,"
          + "timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
      db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
          + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");
      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }

    // Version 1 also lacks sessions; this branch creates every table except offline_vdos and
    // vdo_queue, the only two that it expects to be present already.
    if (oldVersion == 1) {
      db.execSQL("CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )");
      db.execSQL(
          "CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, "
              + "UNIQUE(mediaId) )");
      db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT,sessionId TEXT, " +
          "UNIQUE(mediaId) )");
      db.execSQL("CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,"
          + "class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash)"
          + " )");
      db.execSQL("CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,"
          + "timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )");
      db.execSQL("CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,"
          + "cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )");

      db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT "
          + "UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )");
    }

  }
}
