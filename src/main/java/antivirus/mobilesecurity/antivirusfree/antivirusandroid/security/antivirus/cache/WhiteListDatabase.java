/*
 * Checks whether a package with a given signature value appears in table white_list of
 * antivirus_white_list.db, through one lazily created helper. The schema version comes from the
 * oversea_av_whitelist preference and defaults to 1. Building the helper also runs
 * ScanConfig.init.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AppPreferences;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.config.ScanConfig;

public class WhiteListDatabase extends SQLiteOpenHelper {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built helper to
     * threads that skip the lock.
     */
    private static volatile WhiteListDatabase sInstance;
    private SQLiteDatabase db;


    public static WhiteListDatabase getInstance() {
        if (sInstance == null) {
            synchronized (WhiteListDatabase.class) {
                if (sInstance == null) {
                    sInstance = new WhiteListDatabase(AntivirusApp.getInstance());
                }
            }
        }
        return sInstance;
    }

    private WhiteListDatabase(Context context) {
        // The preference is read once, when the singleton is built. If it rises above the file's
        // stored version, SQLiteOpenHelper calls the empty onUpgrade and the table contents stay
        // unchanged.
        super(context, "antivirus_white_list.db", null, AppPreferences.getInt(context, "oversea_av_whitelist", 1));
        new ScanConfig().init();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS white_list(_id integer primary key, pkg text, signmd5 text )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Returns true as soon as a row for pkg has signmd5 equal to signMd5 or to the fixed value in
     * the condition; no match or any exception returns false.
     */
    public boolean isWhitelisted(String pkg, String signMd5) {
        Cursor cursor = null;
        if (db == null) {
            openDatabase();
        }
        try {
            cursor = db.query("white_list", new String[]{"signmd5"},
                    "pkg = ?", new String[]{pkg},
                    null, null, null);
            while (cursor.moveToNext()) {
                String md5 = cursor.getString(cursor.getColumnIndex("signmd5"));
                if (md5.equals(signMd5) || "608291140".equals(md5)) {
                    return true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public void openDatabase() {
        db = getReadableDatabase();
    }
}
