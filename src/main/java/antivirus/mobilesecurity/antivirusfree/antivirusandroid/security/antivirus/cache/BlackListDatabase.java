/*
 * Looks up packages in table bl of abl.db through one lazily created helper bound to the
 * application context. isBlacklisted derives the key stored in column p from a package name and
 * asks hasEntry whether any row matches. getRecord loads the row for such a key into a
 * BlackResult. When asked, it also expands the JSON in columns vn and r into virus and risk
 * entries, with descriptions chosen for the device locale. Each query calls openDatabase on first
 * use and keeps the handle in db for later calls.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.blacklist.BlackResult;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackListDatabase extends SQLiteOpenHelper {

    /**
     * Built only by getInstance: the outer null check skips locking after the first call, and the
     * inner check stops two threads that both saw null from building two helpers.
     */
    private static BlackListDatabase sInstance;
    private SQLiteDatabase db;

    public static BlackListDatabase getInstance() {
        if (sInstance == null) {
            synchronized (BlackListDatabase.class) {
                if (sInstance == null) {
                    sInstance = new BlackListDatabase(AntivirusApp.getInstance());
                }
            }
        }
        return sInstance;
    }

    private BlackListDatabase(Context context) {
        super(context, "abl.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Column p is the lookup key, l the grade, vn a JSON object of virus names and r a JSON
        // object of risks, as getRecord reads them.
        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS bl(_id integer primary key, p text, l text,vn text,r text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public boolean isBlacklisted(String pkg) {
        // A null or empty name returns false without opening the database.
        if (!TextUtils.isEmpty(pkg)) {
            // The value matched against column p comes from a_2.a applied to the package name;
            // callers that already hold such a value use hasEntry or getRecord directly.
            String pkgMd5 = com.dianxinos.library.d.a_2.a(pkg);
            return hasEntry(pkgMd5);
        }
        return false;
    }

    public boolean hasEntry(String pkgMd5) {
        if (db == null) {
            openDatabase();
        }
        Cursor cursor = null;
        try {
            // count(*) always yields exactly one row, so the loop body runs once; any exception
            // falls to the catch and the method returns false.
            cursor = db.rawQuery("select count(*) from bl where p=?", new String[]{pkgMd5});
            while (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) return true;
            }
            return false;
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns null for a null key or when no row has p equal to it; otherwise the grade is always
     * set, and viruses and risks are added only when includeVr is true.
     */
    public BlackResult getRecord(String pkgMd5, boolean includeVr) {
        if (pkgMd5 == null) return null;
        if (db == null) {
            openDatabase();
        }
        Cursor cursor = db.query("bl", new String[]{"l", "r", "vn"},
                "p=?", new String[]{pkgMd5}, null, null, null);

        BlackResult blackResult = null;
        if (cursor.moveToNext()) {
            blackResult = new BlackResult();
            blackResult.setPackage(pkgMd5);

            String grade = cursor.getString(cursor.getColumnIndex("l"));
            String virusName = cursor.getString(cursor.getColumnIndex("vn"));
            String risk = cursor.getString(cursor.getColumnIndex("r"));
            // The cursor is closed as soon as the three columns are copied, because the JSON
            // parsing below does not need it; the else branch closes it when no row matched.
            cursor.close();

            blackResult.setGrade(grade);
            if (includeVr) {
                // A JSONException from either object stops all further parsing but keeps what was
                // already added, so viruses can be present while risks are missing.
                try {
                    // vn maps each virus name to an object of language keys and descriptions, e.g.
                    // {"X":{"en":"a","zh_CN":"b"}}; pickLocalizedKey chooses one description per
                    // virus.
                    JSONObject virusNames = new JSONObject(virusName);
                    Iterator<String> virusIterator = virusNames.keys();
                    while (virusIterator.hasNext()) {
                        String name = virusIterator.next();

                        JSONObject descriptionJson = virusNames.optJSONObject(name);
                        Iterator<String> descriptionIterator = descriptionJson.keys();
                        Map<String, String> descriptionsMap = new HashMap<>();
                        while (descriptionIterator.hasNext()) {
                            String lang = descriptionIterator.next();

                            descriptionsMap.put(lang, descriptionJson.optString(lang));
                        }

                        String defaultLang = pickLocalizedKey(descriptionsMap);
                        // If the chosen key is absent, e.g. "en" picked by fallback when only "fr"
                        // exists, get returns null and the virus is added with a null description.
                        blackResult.addVirus(name, descriptionsMap.get(defaultLang));
                    }

                    JSONObject riskJson = new JSONObject(risk);
                    List<String> risks = new ArrayList<>();
                    // A key in r that equals the name of a LocalScanEngineConstant.Risk constant
                    // is recorded with an empty description. Any other key is treated as a custom
                    // risk whose value is a language-to-description object, handled like the virus
                    // entries.
                    for (LocalScanEngineConstant.Risk r : LocalScanEngineConstant.Risk.values()) {
                        risks.add(r.name());
                    }
                    Iterator<String> riskIterator = riskJson.keys();
                    while (riskIterator.hasNext()) {
                        String r = riskIterator.next();

                        if (risks.contains(r)) {
                            blackResult.addRisk(r, "");
                        } else {
                            JSONObject descriptionJson = riskJson.optJSONObject(r);
                            Iterator<String> descriptionIterator = descriptionJson.keys();
                            Map<String, String> descriptionsMap = new HashMap<>();
                            while (descriptionIterator.hasNext()) {
                                String lang = descriptionIterator.next();

                                descriptionsMap.put(lang, descriptionJson.optString(lang));
                            }

                            String defaultLang = pickLocalizedKey(descriptionsMap);
                            blackResult.addRisk(r, descriptionsMap.get(defaultLang));
                        }
                    }

                } catch (JSONException e) {
                    //ignore
                }
            }


        } else {
            cursor.close();
        }
        return blackResult;
    }

    /**
     * Tries, in order, any key containing both the default locale's language and country, e.g.
     * "zh_CN" for zh and CN, then a key equal to the language alone, then "en" even if the map
     * lacks it. When several keys fit the first rule, the pick depends on HashMap iteration order.
     */
    private String pickLocalizedKey(final Map<String, String> descriptionsMap) {
        final String lang = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        Set<String> keys = descriptionsMap.keySet();
        String picked = null;
        for (String key : keys) {
            if (key.contains(lang) && key.contains(country)) {
                picked = key;
                break;
            }
        }
        if (picked == null && keys.contains(lang)) {
            picked = lang;
        }
        if (picked == null) {
            picked = "en";
        }
        return picked;
    }


    /**
     * getReadableDatabase creates the file and runs onCreate on its first call.
     */
    public void openDatabase() {
        db = getReadableDatabase();
    }
}
