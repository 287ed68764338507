/*
 * A plain holder with three public mutable fields, filled by AppInfoUtils.getAppInfo; nothing is
 * validated.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.util;

import android.graphics.drawable.Drawable;

/**
 * What an apk file says about itself: its label, icon and package name.
 */
public class ApkInfo {
    public String label;
    public Drawable icon;
    public String packageName;
}
