/*
 * Holds the scan item types the user chose to ignore, as an in-memory list mirrored in
 * AntivirusPrefs. The singleton, created on first use, loads the comma-separated preference string
 * once; after that, addEntry and removeEntry update both the preferences and the list. Scan tasks
 * query it with isIgnored, and getIcon maps the same type keys to drawables.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs.AntivirusPrefs;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 扫描白名单
 */
public class ScanWhitelist {
    private ArrayList<String> entries;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static ScanWhitelist instance = null;

    private ScanWhitelist() {
        entries = new ArrayList<String>();
        AntivirusPrefs prefs = AntivirusPrefs.getInstance(AntivirusApp.getInstance());
        String str = prefs.getWhiteList();
        if (!TextUtils.isEmpty(str)) {
            // For example, a stored "virus_log,real_time" yields two entries, while an empty or
            // null string leaves the list empty.
            entries.addAll(Arrays.asList(str.split(",")));
        }
    }

    /**
     * 获取Instance对象
     *
     * @return ScanWhitelist instance
     */
    public static ScanWhitelist getInstance() {
        if (null == instance) {
            synchronized (ScanWhitelist.class) {
                if (null == instance) {
                    instance = new ScanWhitelist();
                }
            }
        }
        return instance;
    }

    /**
     * 按类型判断是否已添加到白名单中
     *
     * @param type The type.
     * @return 已加入到了白名单中，返回true，否则，返回false
     */
    public synchronized boolean isIgnored(String type) {
        return entries.contains(type);
    }

    public static Drawable getIcon(String type) {
        Context context = AntivirusApp.getInstance();
        if (type.equals("virus_clipboard")) {
            return context.getResources().getDrawable(R.drawable.antivirus_cut_edition_item);
        }
        if (type.equals("virus_log")) {
            return context.getResources().getDrawable(R.drawable.antivirus_log_item);
        }
        if (type.equals("real_time")) {
            return context.getResources().getDrawable(R.drawable.antivirus_protect_item);
        }
        // Any type other than the three keys returns null; the whitelist contents are not
        // consulted.
        return null;
    }

    /**
     * 向白名单列表中增加一条记录
     *
     * @param type The type.
     */
    public synchronized void addEntry(String type) {
        AntivirusPrefs.getInstance(AntivirusApp.getInstance()).addToWhiteList(type);
        // The type is added even when already present, and remove drops only the first occurrence,
        // so a type added twice stays ignored after one removeEntry.
        entries.add(type);
    }

    /**
     * 从白名单列表中删除一条记录
     *
     * @param type The type.
     */
    public synchronized void removeEntry(String type) {
        AntivirusPrefs.getInstance(AntivirusApp.getInstance()).removeFromWhiteList(type);
        entries.remove(type);
    }
}
