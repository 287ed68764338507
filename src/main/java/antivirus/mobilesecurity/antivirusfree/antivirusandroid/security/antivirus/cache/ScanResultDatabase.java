/*
 * Stores trusted apps and scan results in antivirus.db through ScanDatabaseHelper, and tells
 * registered ScanResultListener objects about each change. One instance, bound to the application
 * context, opens the writable database lazily under its own lock. Each write that changes at least
 * one row calls the matching notify method. Scan results carry a type: 1 is keyed by package name
 * and 2 by file path. saveScanResult flattens a FileScanResult into joined text columns, and
 * getScanResult parses them back through ScanUtils.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant;
import com.baidu.security.scansdk.model.FileScanResult;
import com.baidu.security.scansdk.model.FileScanResultThreatInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanResultDatabase {
    private static ScanResultDatabase sInstance;

    /**
     * Package-private together with databaseVersion because ScanDatabaseHelper reads both in its
     * constructor.
     */
    String databaseName = "antivirus.db";
    int databaseVersion = 1;
    private Context mContext;
    private SQLiteDatabase mDb;

    /**
     * Weak references let listeners be garbage-collected without unregistering; each notify method
     * locks this list, calls the live listeners and removes cleared entries as it walks.
     */
    private final ArrayList<WeakReference<ScanResultListener>> mListeners = new ArrayList<>();

    private ScanResultDatabase(Context context) {
        mContext = context;
    }

    /**
     * Locking on this instance means two threads arriving first at once create only one helper;
     * the handle is then reused for every later call.
     */
    private SQLiteDatabase getDatabase() {
        synchronized (this) {
            if (mDb == null) {
                mDb = new ScanDatabaseHelper(this, mContext).getWritableDatabase();
            }
            return mDb;
        }
    }

    public static ScanResultDatabase getInstance(Context context) {
        synchronized (ScanResultDatabase.class) {
            if (sInstance == null) {
                // The application context is stored instead of the caller's, so a short-lived
                // component passed in is not retained by the singleton.
                sInstance = new ScanResultDatabase(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Strips every [ and ] before splitting with ScanUtils.splitToList, so "[a, b]" is split as
     * "a, b"; null or empty input returns null, which callers skip.
     */
    public static List<String> parseList(String string) {
        if (!TextUtils.isEmpty(string)) {
            string = string.replaceAll("\\[", "").replaceAll("\\]", "");
            return ScanUtils.splitToList(string);
        }
        return null;
    }

    /**
     * Upsert keyed by pkgname: it updates first and inserts only when no row was updated, so one
     * package keeps one row. A failed insert (-1) or an exception leaving res at 0 returns false
     * and notifies nobody.
     */
    public boolean saveTrustedApp(String app, String pkg, LocalScanEngineConstant.RiskGrade grade) {
        if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(app) || grade == null) {
            return false;
        }

        long res = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("appname", app);
            values.put("pkgname", pkg);
            values.put("securityLevel", grade.name());

            SQLiteDatabase db = getDatabase();
            res = db.update("trust_table", values, "pkgname=?", new String[]{pkg});
            if (res <= 0) {
                res = db.insert("trust_table", null, values);
            }
        } catch (Exception e) {
            //ignore
        }

        if (res > 0) {
            // indicate app trusted changed
            notifyTrustAdded(pkg);
        }
        return res > 0;
    }

    /**
     * Deletes every row for pkg and notifies only if at least one row went away; a database
     * exception here propagates to the caller.
     */
    public boolean removeTrustedApp(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }

        SQLiteDatabase db = getDatabase();
        int res = db.delete("trust_table", "pkgname=?", new String[]{pkg});
        if (res > 0) {
            // indicate app trusted changed
            notifyTrustRemoved(pkg);
        }
        return res > 0;
    }

    /**
     * Never returns null. On any exception, such as a stored grade that is not a RiskGrade name
     * making valueOf throw, reading stops and the apps read so far are returned.
     */
    public List<TrustedApp> getTrustedApps() {
        List<TrustedApp> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"appname", "pkgname", "securityLevel"};
            cursor = getDatabase().query("trust_table",
                    projection, null, null, null, null, null);
            while (cursor.moveToNext()) {
                TrustedApp app = new TrustedApp();
                app.setAppName(cursor.getString(0));
                app.setPackageName(cursor.getString(1));

                String grade = cursor.getString(2);
                if (!TextUtils.isEmpty(grade)) {
                    app.setRiskGrade(LocalScanEngineConstant.RiskGrade.valueOf(grade));
                }
                res.add(app);
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public boolean removeScanResultByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        SQLiteDatabase db = getDatabase();

        // Notifying with type 2 skips the unknown-package report that notifyResultRemoved makes
        // for type 1.
        int res = db.delete("scan_result_table", "path=?", new String[]{path});
        if (res > 0) {
            //scan result changed.
            notifyResultRemoved(path, 2);
        }
        return res > 0;
    }

    public boolean removeScanResultByPackage(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }

        SQLiteDatabase db = getDatabase();
        // Removes every row with this package name, whatever its type, and notifies with type 1,
        // which also reports the package through ScanUtils.reportUnknownPackage.
        int res = db.delete("scan_result_table", "package_name=?", new String[]{pkg});
        if (res > 0) {
            //scan result changed.
            notifyResultRemoved(pkg, 1);
        }
        return res > 0;
    }

    /**
     * Types other than 1 and 2 return false without touching the database; result and
     * result.riskGrade are dereferenced without checks, so both must be non-null.
     */
    public boolean saveScanResult(String pkg, int type, FileScanResult result, List<String> unknownRisks) {
        if (type != 2 && type != 1) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("package_name", pkg);
        values.put("type", type);
        values.put("path", result.path);

        // With no threat infos, the risk, privacy and virus_name columns are left out of values.
        // An update then keeps their old contents, and an insert leaves them null.
        if (result.threatInfos != null && result.threatInfos.size() > 0) {
            List<? extends FileScanResultThreatInfo> infos = result.threatInfos;
            List<LocalScanEngineConstant.Risk> risks = new ArrayList<>();
            List<LocalScanEngineConstant.PrivacyType> privacies = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < infos.size(); i++) {
                FileScanResultThreatInfo info = infos.get(i);
                if (info.risks != null) {
                    risks.addAll(info.risks);
                }
                if (info.privacies != null) {
                    privacies.addAll(info.privacies);
                }
                if (info.name != null) {
                    List<String> parsedNames = parseList(info.name);
                    if (parsedNames != null) {
                        names.addAll(parsedNames);
                    }
                }
            }
            // unknownRisks go in beside the enum risks so that ScanUtils.joinRisks stores both in
            // one text column.
            values.put("risk", ScanUtils.joinRisks(risks, unknownRisks));
            values.put("privacy", ScanUtils.joinPrivacyTypes(privacies));
            values.put("virus_name", ScanUtils.joinList(names));
        }
        values.put("security_level", result.riskGrade.name());

        long res = 0;
        SQLiteDatabase db = getDatabase();
        // Type 1 rows are matched by package name and type 2 by path. If none matched, the row is
        // inserted, and an insert with an existing path replaces that row because of the column's
        // conflict rule.
        if (type == 1) {
            // for installed, update or insert
            res = db.update("scan_result_table", values, "package_name=?", new String[]{pkg});
        } else if (type == 2) {
            // for apk, update by path
            res = db.update("scan_result_table", values, "path=?", new String[]{result.path});
        }

        // res is either the count of updated rows or the new row id; -1 from a failed insert gives
        // false and no notification.
        if (res <= 0) {
            res = db.insert("scan_result_table", null, values);
        }

        if (res > 0) {
            notifyResultAdded(pkg, type);
        }

        return res > 0;
    }

    /**
     * Returns the first row whose package_name equals pkg, or null when none exists or any step
     * throws, such as valueOf on an unknown grade. If several rows share that package name, the
     * query fixes no order among them.
     */
    public ScanResultEntry getScanResult(String pkg) {

        Cursor cursor = null;
        try {
            String[] projection = new String[]{"type", "package_name",
                    "path", "virus_name",
                    "risk", "privacy",
                    "security_level"};
            cursor = getDatabase().query("scan_result_table",
                    projection, "package_name=?", new String[]{pkg},
                    null, null, null);
            if (cursor.moveToNext()) {
                ScanResultEntry entry = new ScanResultEntry();
                entry.setType(cursor.getInt(0));
                entry.setPackageName(cursor.getString(1));
                entry.setPath(cursor.getString(2));
                entry.setVirusNames(ScanUtils.splitToList(cursor.getString(3)));
                entry.setRisks(ScanUtils.parseRisks(cursor.getString(4)));
                entry.setPrivacies(ScanUtils.parsePrivacyTypes(cursor.getString(5)));
                String grade = cursor.getString(6);
                if (!TextUtils.isEmpty(grade)) {
                    entry.setRiskGrade(LocalScanEngineConstant.RiskGrade.valueOf(grade));
                }
                return entry;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Listeners run while the list lock is held, so one that blocks delays every other
     * notification.
     */
    private void notifyTrustAdded(String pkg) {
        synchronized (mListeners) {
            final Iterator<WeakReference<ScanResultListener>> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                final ScanResultListener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    listener.onTrustAdded(pkg);
                }
            }
        }
    }

    private void notifyTrustRemoved(String pkg) {

        synchronized (mListeners) {
            final Iterator<WeakReference<ScanResultListener>> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                final ScanResultListener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    listener.onTrustRemoved(pkg);
                }
            }
        }
    }

    private void notifyResultAdded(String pkg, int type) {

        synchronized (mListeners) {
            final Iterator<WeakReference<ScanResultListener>> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                final ScanResultListener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    listener.onResultAdded(type, pkg);
                }
            }
        }
    }

    /**
     * For type 2, pkg holds a file path; only type 1 reports the package through ScanUtils before
     * the listeners run.
     */
    private void notifyResultRemoved(String pkg, int type) {

        if (1 == type) {
            ScanUtils.reportUnknownPackage(AntivirusApp.getInstance(), pkg);
        }
        synchronized (mListeners) {
            final Iterator<WeakReference<ScanResultListener>> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                final ScanResultListener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    listener.onResultRemoved(type, pkg);
                }
            }
        }
    }
}
