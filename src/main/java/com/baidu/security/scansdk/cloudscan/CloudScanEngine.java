/*
 * Runs a cloud virus scan over a list of APK paths and reports events to a CloudScanCallback
 * through a main-thread Handler. scan checks an init flag and its input, then prepareScanList
 * hashes and deduplicates files. segmentScan hands them in batches to scanApp, which answers from
 * the local cache by MD5, otherwise asks CloudEngine, and falls back to level 1 when offline.
 * Cancellation is shared through the static CommonConst.CANCEL flag: scan clears it at start, and
 * checkCancelled clears it when it throws. getThreatInfo follows the same cache-then-server path
 * for malware-name descriptions, and the static helpers map numeric levels and rating strings onto
 * RiskGrade.
 */
package com.baidu.security.scansdk.cloudscan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.security.scansdk.cache.CacheDatabase;
import com.baidu.security.scansdk.net.engine.CloudEngine;
import com.baidu.security.scansdk.config.LocalConfig;
import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.common.LoggerUtils;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.PrivacyType;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.AppInfo;
import com.baidu.security.scansdk.model.FileScanResult;
import com.baidu.security.scansdk.model.FileScanResultThreatInfo;
import com.baidu.security.scansdk.model.ThreatDes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudScanEngine {

    private Context mContext;
    private Handler mHandler;
    private CloudEngine mEngine;
    /**
     * Batch size for segmentScan; setSegmentScanNum keeps it positive, so the modulo there never
     * divides by zero.
     */
    private int mSegmentScanNum = 50;

    /**
     * Package-visible and swappable through setCallback; the handler reads it at delivery time, so
     * a callback changed mid-scan gets the remaining events.
     */
    CloudScanCallback mCallBack;

    public CloudScanEngine(Context context, CloudScanCallback callback) {
        mContext = context.getApplicationContext();
        this.mCallBack = callback;
        // Bound to the main looper, so every callback runs on the main thread; if scan itself runs
        // there, the events arrive only after scan returns.
        mHandler = new Handler(mContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Message codes come from sendMess: 0 is start with the path count, 1 and 2 are
                // failure with an error code in arg1, 3 is success with the result list in obj,
                // and 4 is progress with a batch's first and last index.
                switch (msg.what) {
                    case 0:
                        if (mCallBack != null) {
                            mCallBack.onStart(msg.arg1);
                        }
                        break;
                    case 1:
                    case 2:
                        if (mCallBack != null) {
                            // Failures always report CLOUDSCAN_STOP with a null result list, and
                            // the callbacks' return values are ignored here.
                            mCallBack.onFinish(CloudScanCallback.CLOUDSCAN_STOP, null, msg.arg1);
                        }
                        break;
                    case 3:
                        if (mCallBack != null) {
                            @SuppressWarnings("unchecked")
                            List<AppInfo> results = (List<AppInfo>) msg.obj;
                            mCallBack.onFinish(CloudScanCallback.CLOUDSCAN_CONTINUE, results, 0);
                        }
                        break;
                    case 4:
                        if (mCallBack != null) {
                            mCallBack.onProgress(msg.arg1, msg.arg2);
                        }
                        break;
                }
            }
        };
        // CloudEngine receives the same handler, so any message it sends with these codes goes
        // through the switch above.
        mEngine = new CloudEngine(mContext, mHandler);
    }

    public void setCallback(CloudScanCallback callback) {
        this.mCallBack = callback;
    }

    /**
     * Blocks the calling thread and returns the same list that message 3 carries. It returns null
     * when it stops early: init errors, input errors and cancellation each send one failure
     * message, while a failed batch returns null without one.
     */
    public List<AppInfo> scan(List<String> paths, boolean isneedcache) {

        List<AppInfo> results = null;

        LocalConfig localConfig = new LocalConfig(mContext);
        // Refuses to scan until the sdk_already_init preference is set, reporting code 1008.
        if (!localConfig.preferences.getBoolean("sdk_already_init", false)) {
            sendMess(1, 1008, 0, null);
            return results;
        }

        if (paths == null || paths.size() == 0) {
            sendMess(1, 1000, 0, null);
            return results;
        } else {
            try {
                // Only the first element is inspected; an exception here, such as from a null
                // first element, is reported with code 0 and the exception message in obj.
                if (paths.get(0).getClass() != String.class) {

                    sendMess(1, 1002, 0, null);
                    return results;
                }
            } catch (Exception e) {
                sendMess(1, 0, 0, e.getMessage());
                return results;
            }
        }

        if (mContext == null) {
            sendMess(1, 1001, 0, null);
        } else {
            setDebuggable();
            // Clears a cancel left over from an earlier call before the start message, so a stale
            // flag cannot abort this scan.
            CommonConst.CANCEL = false;
            // The start total is the raw path count, with duplicates and empty entries included.
            sendMess(0, paths.size(), 0, null);

            List<AppInfo> appInfos = new ArrayList<AppInfo>();
            List<AppInfo> appInfosexception = new ArrayList<AppInfo>();

            try {
                prepareScanList(paths, appInfos, appInfosexception);
                results = segmentScan(appInfos, appInfosexception, mSegmentScanNum, isneedcache);
            } catch (InterruptedException e) {
                sendMess(2, 1007, 0, null);
            }
        }

        return results;

    }

    /**
     * Uses the cache by default.
     */
    public List<AppInfo> scan(List<String> paths) {
        return scan(paths, true);
    }

    public void cancelScan() {
        mEngine.cancel();
    }

    /**
     * Returns descriptions for malware names. It returns null for null, empty or non-String input,
     * a missing context, any exception, or a failed server query, and unlike scan it sends no
     * handler messages.
     */
    public List<ThreatDes> getThreatInfo(List<String> names, boolean isneedcache) {

        List<ThreatDes> tds = null;
        if (names == null || names.size() == 0 || mContext == null) {
            tds = null;
        } else {
            try {
                if (names.get(0).getClass() != String.class) {
                    tds = null;
                } else {
                    // Removes duplicates while keeping first-seen order, e.g. [a, b, a] becomes
                    // [a, b]; the contains check makes this quadratic in the list size.
                    List<String> list = new ArrayList<String>();
                    for (String src : names) {
                        if (!list.contains(src)) {
                            list.add(src);
                        }
                    }
                    tds = getDescriptionByMalwareName(list, isneedcache);
                }
            } catch (Exception e) {
                tds = null;
            }
        }

        return tds;
    }

    public List<ThreatDes> getThreatInfo(List<String> names) {
        return getThreatInfo(names, true);
    }

    public void setConnectTimeout(int timeout) {
        mEngine.setConnectTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        mEngine.setReadTimeout(timeout);
    }

    private void setDebuggable() {
        CommonConst.DEBUG = CommonConst.getDebuggable(mContext);
    }

    /**
     * Stores the cache lifetime globally in milliseconds for all engines; non-positive minutes
     * become 1, e.g. 0 gives 60000 and 5 gives 300000.
     */
    public synchronized void setCacheTimeOut(int minutes) {
        int timeout = minutes <= 0 ? 1 : minutes;
        CommonConst.CACHE_TIMEOUT = 60 * 1000 * timeout;
    }

    public void clearAllCache() {
        // Each table is cleared in its own try block, so a failure on appinfo still lets
        // threatinfo be cleared; errors are silently dropped.
        CacheDatabase cdb = CacheDatabase.getInstance(mContext);
        try {
            cdb.db.execSQL("delete from appinfo");
        } catch (Exception e) {
        }
        try {
            cdb.db.execSQL("delete from threatinfo");
        } catch (Exception e) {
        }
    }

    public void clearThreateCache() {
        CacheDatabase cdb = CacheDatabase.getInstance(mContext);
        try {
            cdb.db.execSQL("delete from threatinfo");
        } catch (Exception e) {
        }
    }

    public void setSegmentScanNum(int segmentScanNum) {
        // Non-positive sizes fall back to 50, e.g. 0 and -3 both give 50.
        if (segmentScanNum <= 0) {
            segmentScanNum = 50;
        }
        mSegmentScanNum = segmentScanNum;
    }

    /**
     * Scans each batch when it is full or when the last app is reached, then appends the
     * unhashable apps and normalises levels. It returns null as soon as any batch fails,
     * discarding earlier batches' results and sending no message 3.
     */
    private List<AppInfo> segmentScan(List<AppInfo> appInfos, List<AppInfo> appInfosexception,
            int number, boolean isneedcache) throws InterruptedException {
        int size = appInfos.size();
        int i;
        List<AppInfo> results = new ArrayList<AppInfo>();
        List<AppInfo> segmentPacks = null;
        for (i = 0; i < size; i++) {
            // A new batch starts at every multiple of number; with number 50 and 120 apps, the
            // batches cover indices 0-49, 50-99 and 100-119.
            if (i % number == 0) {
                segmentPacks = new ArrayList<AppInfo>();
            }
            segmentPacks.add(appInfos.get(i));
            if ((i == size - 1) || (i % number == number - 1)) {

                // arg1 is the batch's first index and i its last: at i 49 it gives 0, at i 99 it
                // gives 99-50+1 = 50, and for the short final batch at i 119 it gives 119/50*50 =
                // 100.
                int arg1 = 0;
                if (i % number == number - 1) {
                    if (i > number - 1) {
                        arg1 = i - number + 1;
                    } else {
                        arg1 = 0;
                    }
                } else {
                    arg1 = i / number * number;
                }

                sendMess(4, arg1, i, null);
                List<AppInfo> appinfos = scanApp(segmentPacks, isneedcache);

                if (appinfos == null) {
                    return null;
                } else {
                    results.addAll(appinfos);
                }
            }
        }
        // Apps with no MD5 or an empty path skip the cloud and are added after all scanned apps,
        // so result order is not input order.
        results.addAll(appInfosexception);
        // 如果应用等级不在1到4之间，设置为安全等级1
        for (AppInfo appInfoTmp : results) {
            // This includes the level 0 that prepareInfo gives to missing or non-APK files, so
            // those are reported with level 1 too.
            if ((!(appInfoTmp.appLevel == 1
                    || appInfoTmp.appLevel == 2
                    || appInfoTmp.appLevel == 3
                    || appInfoTmp.appLevel == 4))) {
                appInfoTmp.appLevel = 1;
            }
        }

        // A cancel that arrives during the last batch is still honoured here, before success is
        // reported.
        checkCancelled();
        sendMess(3, 0, 0, results);
        return results;
    }

    /**
     * Splits paths into hashable apps and apps that cannot be scanned, checking for cancellation
     * before each path.
     */
    private void prepareScanList(List<String> paths, List<AppInfo> appInfos,
                                 List<AppInfo> appInfosexception) throws InterruptedException {
        Set<String> set = new HashSet<String>();
        for (String path : paths) {
            checkCancelled();
            AppInfo appInfo = new AppInfo();
            appInfo.apkPath = path;
            // Null or empty paths go straight to the exception list and are not deduplicated.
            if (TextUtils.isEmpty(path)) {
                appInfosexception.add(appInfo);
            } else {
                // Only the first occurrence of each non-empty path is kept; later duplicates are
                // dropped from both lists.
                if (!set.contains(path)) {
                    set.add(path);
                } else {
                    continue;
                }
                try {
                    prepareInfo(appInfo);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    continue;
                }
                // A missing MD5 means the file was absent, was not an APK, or could not be hashed.
                if (appInfo.md5 != null) {
                    appInfos.add(appInfo);
                } else {
                    appInfosexception.add(appInfo);
                }
            }
        }
    }

    /**
     * Fills package metadata and the MD5 for one path. Package info is best effort, so an
     * unreadable manifest still leaves the file hashed and scanned.
     */
    private void prepareInfo(AppInfo appInfo) throws InterruptedException {
        File file = new File(appInfo.apkPath);
        // Only existing regular files whose name ends in .apk are hashed; endsWith is
        // case-sensitive, so a name ending in .APK is treated like a missing file.
        if (!file.exists() || !file.isFile() || !file.getName().endsWith(".apk")) {
            appInfo.md5 = null;
            appInfo.appLevel = 0;// 等级为 未知
        } else {
            try {
                PackageManager pm = mContext.getPackageManager();
                // getPackageArchiveInfo returns null for an unparseable archive, which makes the
                // next line throw into the catch below.
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(appInfo.apkPath, 0);
                appInfo.appPackName = pkgInfo.packageName;
                appInfo.apkVersion = pkgInfo.versionCode;
                appInfo.apkVersionName = pkgInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancellation is checked before and after hashing, so a cancel during a long hash
            // takes effect right after it.
            checkCancelled();
            String md5 = CommonConst.getFileMd5(appInfo.apkPath);
            checkCancelled();
            if (TextUtils.isEmpty(md5)) {
                appInfo.md5 = null;
            } else {
                appInfo.md5 = md5;
                if (CommonConst.DEBUG) {
                    System.out.println(appInfo.md5 + ":" + appInfo.apkVersion);
                }
            }
        }
    }

    /**
     * Consumes the flag: it is reset before throwing, so one cancel interrupts exactly one check.
     */
    private void checkCancelled() throws InterruptedException {
        if (CommonConst.CANCEL) {
            CommonConst.CANCEL = false;
            throw new InterruptedException();
        }
    }

    /**
     * Returns cached verdicts first and then server or offline verdicts for one batch, so the
     * order differs from the batch order; returns null if the server call returns null.
     */
    private List<AppInfo> scanApp(List<AppInfo> appInfos, boolean isneedcache) {
        List<AppInfo> uncachedApps = new ArrayList<AppInfo>();
        List<AppInfo> results = new ArrayList<AppInfo>();

        // 判断是否用缓存
        if (isneedcache) {
            for (AppInfo appInfo : appInfos) {
                AppInfo appcaheInfo = null;
                try {
                    CacheDatabase cdb = CacheDatabase.getInstance(mContext);
                    LoggerUtils.v("avscan", "getAppInfosFromCache");
                    // Cache entries are keyed by MD5, so identical files at different paths share
                    // one entry.
                    appcaheInfo = cdb.queryAppInfo("md5=?", new String[]{appInfo.md5});
                } catch (Exception e) {
                    appcaheInfo = null;
                    if (CommonConst.DEBUG) {
                        Log.i("avscan", "getAppInfosFromCache exception : " + e.getMessage());
                    }
                    e.printStackTrace();
                }

                if (appcaheInfo != null && appcaheInfo.appLevel != 0) {//等于0的情况，走在线扫描
                    if (CommonConst.DEBUG) {
                        Log.i("avscan", "appcaheInfo from cache path : "
                                + appInfo.apkPath  + " ; md5" + appInfo.md5 + " ; apkVersion" + appInfo .apkVersion);
                    }
                    // The cached record may come from another path or version with the same MD5,
                    // so path and version code are overwritten from the current file.
                    appcaheInfo.apkPath = appInfo.apkPath;
                    appcaheInfo.apkVersion = appInfo.apkVersion;
                    results.add(appcaheInfo);
                } else {
                    if (CommonConst.DEBUG) {
                        Log.i("avscan", "appcaheInfo is null or appLevel == 0, add to scanlist, appcaheInfo : "  + (appcaheInfo==null));
                    }
                    uncachedApps.add(appInfo);
                }
            }
        } else {
            // Without the cache, the batch list itself is passed on, not a copy.
            uncachedApps = appInfos;
        }

        if (uncachedApps.size() != 0) {
            if (CommonConst.isNetworkAvailable(mContext)) {
                if (CommonConst.DEBUG) {
                    Log.i("avscan", "network is ok, go server scan");
                }
                // A null server reply fails the whole batch and discards any cache hits collected
                // above.
                List<AppInfo> serAppinfos = mEngine.scanApps(uncachedApps);
                if (serAppinfos == null) {
                    return null;
                } else {
                    results.addAll(serAppinfos);
                }

            } else {
                // Offline, every uncached app is reported with level 1 instead of failing the
                // scan.
                for (AppInfo appinfo : uncachedApps) {
                    appinfo.appLevel = 1;
                }
                if (CommonConst.DEBUG) {
                    Log.i("avscan", "network is not ok");
                }
                results.addAll(uncachedApps);
            }
        }
        return results;
    }

    /**
     * Uses the same cache-then-server pattern as scanApp, but for malware names; a null server
     * reply discards cached hits and returns null.
     */
    private List<ThreatDes> getDescriptionByMalwareName(List<String> names, boolean isneedcache) {

        List<String> uncachedNames = new ArrayList<String>();
        List<ThreatDes> results = new ArrayList<ThreatDes>();
        // 判断是否用缓存
        if (isneedcache) {
            for (String name : names) {
                ThreatDes tdc = null;
                try {
                    tdc = CacheDatabase.getInstance(mContext).queryThreatDes(name, true);
                } catch (Exception e) {

                    tdc = null;
                }

                if (tdc == null) {
                    uncachedNames.add(name);
                } else {
                    if (CommonConst.DEBUG) {
                        System.out.println("threatinfo from cache : " + tdc.name + ":"
                                + tdc.rating + ":" + tdc.description);
                    }
                    results.add(tdc);
                }
            }
        } else {
            // Without the cache, the deduplicated list from getThreatInfo is sent as is.
            uncachedNames = names;
        }

        if (uncachedNames.size() != 0) {
            List<ThreatDes> ts = mEngine.queryThreats(uncachedNames);
            if (ts == null) {
                return null;
            } else {
                results.addAll(ts);
            }
        }
        return results;
    }

    /*
     * Translate RiskGrade to risk level
     */
    private static int riskGradeToLevel(RiskGrade rg) {
        // Inverse of ratingToEnum(int): MALICIOUS gives 4, HIGH_RISK 3, LOW_RISK 2 and SAFE 1,
        // while UNKNOWN, null or any other grade gives 0.
        int rl = 0;
        if (RiskGrade.MALICIOUS == rg) {
            rl = 4;
        } else if (RiskGrade.HIGH_RISK == rg) {
            rl = 3;
        } else if (RiskGrade.LOW_RISK == rg) {
            rl = 2;
        } else if (RiskGrade.SAFE == rg) {
            rl = 1;
        }
        return rl;
    }

    private static RiskGrade ratingToEnum(int risk) {
        // Maps 1-4 to grades from SAFE up to MALICIOUS; anything else, including 0 and negatives,
        // gives UNKNOWN.
        return 4 == risk ? RiskGrade.MALICIOUS : 3 == risk ? RiskGrade.HIGH_RISK
                : 2 == risk ? RiskGrade.LOW_RISK : 1 == risk ? RiskGrade.SAFE : RiskGrade.UNKNOWN;
    }

    private static PrivacyType prevacyToEnum(String strpty) {
        // Matches case-insensitively; an unmatched or null string yields null, which
        // AppInfoToFileScanResult stores like any other entry, once.
        if ("BookMark".equalsIgnoreCase(strpty)) {
            return PrivacyType.BOOK_MARK;
        } else if ("Location".equalsIgnoreCase(strpty)) {
            return PrivacyType.LOCATION;
        } else if ("SMS".equalsIgnoreCase(strpty)) {
            return PrivacyType.SMS;
        } else if ("Audio/Video".equalsIgnoreCase(strpty)) {
            return PrivacyType.AUDIO_VIDEO;
        } else if ("Contact".equalsIgnoreCase(strpty)) {
            return PrivacyType.CONTACT;
        } else if ("Calendar".equalsIgnoreCase(strpty)) {
            return PrivacyType.CALENDAR;
        } else if ("Identity".equalsIgnoreCase(strpty)) {
            return PrivacyType.IDENTITY;
        }
        return null;
    }

    private static Risk riskToEnum(String strrsk) {
        // Follows the same matching rules as prevacyToEnum and returns null for unknown risk
        // names.
        if ("Privacy".equalsIgnoreCase(strrsk)) {
            return Risk.PRIVACY;
        } else if ("Payment".equalsIgnoreCase(strrsk)) {
            return Risk.PAYMENT;
        } else if ("Remote".equalsIgnoreCase(strrsk)) {
            return Risk.REMOTE;
        } else if ("Spread".equalsIgnoreCase(strrsk)) {
            return Risk.SPREAD;
        } else if ("Expense".equalsIgnoreCase(strrsk)) {
            return Risk.EXPENSE;
        } else if ("System".equalsIgnoreCase(strrsk)) {
            return Risk.SYSTEM;
        } else if ("Fraud".equalsIgnoreCase(strrsk)) {
            return Risk.FRAUD;
        } else if ("Rogue".equalsIgnoreCase(strrsk)) {
            return Risk.ROGUE;
        }
        return null;
    }

    public static RiskGrade ratingToEnum(String rating) {
        // Defaults to SAFE, so unknown text such as "abc" is reported as safe, while an unknown
        // number such as "7" becomes UNKNOWN.
        RiskGrade rg = RiskGrade.SAFE;
        if ("Malicious".equalsIgnoreCase(rating)) {
            rg = RiskGrade.MALICIOUS;
        } else if ("HighRisk".equalsIgnoreCase(rating)) {
            rg = RiskGrade.HIGH_RISK;
        } else if ("LowRisk".equalsIgnoreCase(rating)) {
            rg = RiskGrade.LOW_RISK;
        } else {
            // -2 marks a failed parse, so the string "-2" is also treated as unparseable and stays
            // SAFE.
            int r = -2;
            try {
                r = Integer.parseInt(rating);
            } catch (Exception e) {
            }
            if (r != -2) {
                rg = ratingToEnum(r);
            }
        }
        return rg;
    }

    /**
     * resultCode starts at 1 and drops to 0 for SAFE or UNKNOWN levels, and threatInfos stays null
     * when an app has no malware entries.
     */
    private List<FileScanResult> AppInfoToFileScanResult(List<AppInfo> list) {
        List<FileScanResult> fscrList = new ArrayList<FileScanResult>();
        for (AppInfo appInfo : list) {
            FileScanResult fscr = new FileScanResult(appInfo.apkPath, 1, null);
            fscr.riskGrade = ratingToEnum(appInfo.appLevel);
            if (fscr.riskGrade.equals(RiskGrade.SAFE)
                    || fscr.riskGrade.equals(RiskGrade.UNKNOWN)) {
                fscr.resultCode = 0;
            }
            for (ThreatDes threatDes : appInfo.malwareList) {
                if (fscr.threatInfos == null) {
                    fscr.threatInfos = new ArrayList<FileScanResultThreatInfo>();
                }
                FileScanResultThreatInfo tinfo = new FileScanResultThreatInfo();
                tinfo.name = threatDes.name;
                tinfo.rating = ratingToEnum(threatDes.rating);
                tinfo.description = threatDes.description;
                if (tinfo.privacies == null) {
                    tinfo.privacies = new ArrayList<PrivacyType>();
                }
                if (tinfo.risks == null) {
                    tinfo.risks = new ArrayList<Risk>();
                }
                for (String privacy : threatDes.privacy) {
                    PrivacyType type = prevacyToEnum(privacy);
                    // Duplicates, including repeated nulls from unknown names, are added only
                    // once.
                    if (!tinfo.privacies.contains(type)) {
                        tinfo.privacies.add(type);
                    }
                }
                for (String rs : threatDes.risk) {
                    Risk r = riskToEnum(rs);
                    if (!tinfo.risks.contains(r)) {
                        tinfo.risks.add(r);
                    }
                }
                fscr.threatInfos.add(tinfo);
            }
            fscrList.add(fscr);
        }

        return fscrList;
    }

    /**
     * Messages are queued, not delivered inline; with a null handler the event is simply dropped.
     */
    private void sendMess(int what, int arg1, int arg2, Object obj) {
        if (mHandler != null) {
            Message message = new Message();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;
            mHandler.sendMessage(message);
        }
    }
}
