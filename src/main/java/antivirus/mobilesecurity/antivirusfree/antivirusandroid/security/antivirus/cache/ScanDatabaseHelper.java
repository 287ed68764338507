/*
 * Creates the schema of the scan-result database, reading the file name and version from the
 * owning ScanResultDatabase at construction. onCreate builds trust_table for trusted apps and
 * scan_result_table for cached results, while onUpgrade does nothing.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ScanDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Only the constructor reads from it, to get the file name and version.
     */
    final ScanResultDatabase owner;

    public ScanDatabaseHelper(ScanResultDatabase owner, Context context) {
        super(context, owner.databaseName, null, owner.databaseVersion);
        this.owner = owner;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTrustTable(db);
        createScanResultTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    private void createTrustTable(SQLiteDatabase db) {
        String sql = "create table if not exists trust_table("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "pkgname TEXT ,"
                + "appname TEXT ,"
                + "securityLevel TEXT)";
        db.execSQL(sql);
    }

    private void createScanResultTable(SQLiteDatabase db) {
        // UNIQUE ON CONFLICT REPLACE on path makes an insert with an existing path replace that
        // row instead of failing. Unlike trust_table, this statement has no IF NOT EXISTS, so it
        // depends on running only from onCreate.
        String sql = "create table scan_result_table(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "path Text UNIQUE ON CONFLICT REPLACE," +
                "package_name Text," +
                "security_level INTEGER," +
                "virus_name Text," +
                "virus_map Text," +
                "risk Text," +
                "privacy Text," +
                "type Text)";

        db.execSQL(sql);
    }
}
