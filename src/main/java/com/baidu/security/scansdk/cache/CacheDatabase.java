/*
 * Keeps cloud scan answers in an on-device SQLite database with two tables: appinfo, one row per
 * APK md5, and threatinfo, one row per threat name. Every row is stamped with the write time in
 * ms. A single shared instance opens the writable database once, and all reads and writes go
 * through its db field. An app row holds its threat names as JSON array text. Reading the row
 * parses that text back and looks each name up in threatinfo, so an app stored by
 * insertOrUpdateAppInfo returns with the threats it was stored with. A row counts as fresh when
 * its time is at least now minus CommonConst.CACHE_TIMEOUT.
 */
package com.baidu.security.scansdk.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.model.AppInfo;
import com.baidu.security.scansdk.model.ThreatDes;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud answers kept on the device: appinfo (by APK md5) and threatinfo (by threat name). A row
 * older than CommonConst.CACHE_TIMEOUT does not answer.
 */
public class CacheDatabase extends SQLiteOpenHelper {

    /**
     * The one helper per process, created lazily under the class lock in getInstance.
     */
    private static CacheDatabase instance;

    /**
     * Opened once in the constructor and never closed here; every query and write below uses it,
     * not the db handed to onCreate.
     */
    public SQLiteDatabase db;

    private CacheDatabase(Context context) {
        super(context, "scansdk_cache.db", null, 1);
        // The first getWritableDatabase on a new file runs onCreate, so both tables exist before
        // any method can query them.
        db = getWritableDatabase();
    }

    /**
     * Synchronized so two threads racing on first use cannot build two helpers over the same file;
     * the application context is kept so a passed Activity is not held for the process's life.
     */
    public static synchronized CacheDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // md5 and name are primary keys, which is what lets the CONFLICT_REPLACE inserts below
        // overwrite an earlier row instead of adding a second one; names, risk and privacy hold
        // JSON array text.
        db.execSQL("CREATE TABLE appinfo (md5 TEXT PRIMARY KEY, package TEXT, version INTEGER, version_name TEXT,"
                + " sig_sha1 TEXT, level INTEGER, names TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE threatinfo (name TEXT PRIMARY KEY, description TEXT, rating TEXT, risk TEXT,"
                + " privacy TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The first fresh app row matching selection, with its threats from threatinfo (names without a row
     * there stay in malwareNames only); null when there is none.
     */
    public AppInfo queryAppInfo(String selection, String[] args) throws JSONException {
        // The caller's args are copied and the cutoff is appended last, so selection must use
        // exactly args.length placeholders; for example args {"abc"} with a one-day timeout become
        // {"abc", now minus 86400000}.
        String[] freshArgs = new String[args.length + 1];
        System.arraycopy(args, 0, freshArgs, 0, args.length);
        freshArgs[args.length] = String.valueOf(System.currentTimeMillis() - CommonConst.CACHE_TIMEOUT);
        // Parentheses keep an OR inside selection from escaping the time check; the cutoff is
        // bound as text, and the INTEGER affinity of the time column makes SQLite compare it as a
        // number.
        Cursor c = db.query("appinfo", null, "(" + selection + ") AND time>=?", freshArgs, null, null, null);
        try {
            if (!c.moveToFirst()) {
                // No fresh matching row gives null, even when a stale one exists.
                return null;
            }
            AppInfo app = new AppInfo();
            app.md5 = c.getString(c.getColumnIndexOrThrow("md5"));
            app.appPackName = c.getString(c.getColumnIndexOrThrow("package"));
            app.apkVersion = c.getInt(c.getColumnIndexOrThrow("version"));
            app.apkVersionName = c.getString(c.getColumnIndexOrThrow("version_name"));
            app.sigSHA1 = c.getString(c.getColumnIndexOrThrow("sig_sha1"));
            app.appLevel = c.getInt(c.getColumnIndexOrThrow("level"));
            app.malwareNames.addAll(toList(c.getString(c.getColumnIndexOrThrow("names"))));
            for (String name : app.malwareNames) {
                // Threat rows are read without an age check: a fresh app row brings back its
                // threats however old their own rows are.
                ThreatDes threat = queryThreatDes(name, false);
                if (threat != null) {
                    app.malwareList.add(threat);
                }
            }
            // Only the first matching row is used; with an md5 selection there is at most one
            // because md5 is the key.
            return app;
        } finally {
            // The cursor is closed on every path, including a JSONException from a malformed names
            // value.
            c.close();
        }
    }

    /** The threat row for name, null when there is none or, with checkTimeout, when it is too old. */
    public ThreatDes queryThreatDes(String name, boolean checkTimeout) throws JSONException {
        // Long.MIN_VALUE makes time>=? true for every row, so without checkTimeout only the name
        // decides the match.
        long since = checkTimeout ? System.currentTimeMillis() - CommonConst.CACHE_TIMEOUT : Long.MIN_VALUE;
        Cursor c = db.query("threatinfo", null, "name=? AND time>=?", new String[]{name, String.valueOf(since)},
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ThreatDes threat = new ThreatDes();
            threat.name = c.getString(c.getColumnIndexOrThrow("name"));
            threat.description = c.getString(c.getColumnIndexOrThrow("description"));
            threat.rating = c.getString(c.getColumnIndexOrThrow("rating"));
            threat.risk.addAll(toList(c.getString(c.getColumnIndexOrThrow("risk"))));
            threat.privacy.addAll(toList(c.getString(c.getColumnIndexOrThrow("privacy"))));
            return threat;
        } finally {
            c.close();
        }
    }

    /** Stores the app's answer and its threats, replacing older rows. */
    public void insertOrUpdateAppInfo(AppInfo app) {
        ContentValues values = new ContentValues();
        values.put("md5", app.md5);
        values.put("package", app.appPackName);
        values.put("version", app.apkVersion);
        values.put("version_name", app.apkVersionName);
        values.put("sig_sha1", app.sigSHA1);
        values.put("level", app.appLevel);
        values.put("names", new JSONArray(app.malwareNames).toString());
        values.put("time", System.currentTimeMillis());
        // REPLACE deletes the old row with this md5 and writes the new one, so the time stamp
        // restarts at now.
        db.insertWithOnConflict("appinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        for (ThreatDes threat : app.malwareList) {
            // Each threat row is written separately after the app row, so a reader can see the app
            // row before all its threats exist.
            insertOrUpdateThreat(threat);
        }
    }

    /**
     * Stores one threat under its name, replacing any earlier row for that name and restarting its
     * time stamp.
     */
    public void insertOrUpdateThreat(ThreatDes threat) {
        ContentValues values = new ContentValues();
        values.put("name", threat.name);
        values.put("description", threat.description);
        values.put("rating", threat.rating);
        values.put("risk", new JSONArray(threat.risk).toString());
        values.put("privacy", new JSONArray(threat.privacy).toString());
        values.put("time", System.currentTimeMillis());
        db.insertWithOnConflict("threatinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Turns JSON array text back into a list of strings, keeping element order; text that is not a
     * JSON array throws JSONException to the caller.
     */
    private static List<String> toList(String json) throws JSONException {
        List<String> list = new ArrayList<String>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
