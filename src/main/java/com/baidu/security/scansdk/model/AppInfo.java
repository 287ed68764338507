/*
 * Carries one APK through a cloud scan. The caller fills the path and identity fields, and the
 * answer fills appLevel and the two threat lists. CacheDatabase stores and restores every field
 * except apkPath.
 */
package com.baidu.security.scansdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One APK sent to the cloud scan and its answer. appLevel: 0 unknown, 1 safe, 2 low risk, 3 high risk,
 * 4 malware.
 */
public class AppInfo {
    public String apkPath;
    public String md5;
    public int appLevel;
    public String appPackName;
    public int apkVersion;
    public String apkVersionName;
    public String sigSHA1;
    /**
     * Both lists start empty and are never null here, so CacheDatabase can call addAll on them
     * directly; malwareNames can hold names that have no matching ThreatDes in malwareList.
     */
    public List<ThreatDes> malwareList = new ArrayList<ThreatDes>();
    public List<String> malwareNames = new ArrayList<String>();

    @Override
    public String toString() {
        // malwareList is left out, so two objects that differ only in their threat descriptions
        // print the same.
        return "AppInfo{apkPath=" + apkPath + ", md5=" + md5 + ", appLevel=" + appLevel + ", appPackName="
                + appPackName + ", apkVersion=" + apkVersion + ", apkVersionName=" + apkVersionName
                + ", sigSHA1=" + sigSHA1 + ", malwareNames=" + malwareNames + "}";
    }
}
