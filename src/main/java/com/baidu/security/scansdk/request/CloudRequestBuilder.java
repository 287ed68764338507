/*
 * Builds signed request URLs and bodies for the cloud app-scan and virus-description endpoints.
 * Both builders read the app key and secret from CommonConst, take a timestamp in seconds, and
 * sign MD5(appKey + timestamp + param + secret). Each returns a two-element array of URL and body.
 * The scan body groups apps by signature SHA-1 and is encrypted with the app secret, while the
 * virus body is plain text. The base domain is read once from an asset and shared by all
 * instances.
 */
package com.baidu.security.scansdk.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.security.scansdk.common.BlowfishJavaUtil;
import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.common.MD5Util;
import com.baidu.security.scansdk.common.SHA1Util;
import com.baidu.security.scansdk.model.AppInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudRequestBuilder {

    private Context context;

    /**
     * Each construction refreshes the global CommonConst.DEBUG flag from the context.
     */
    private CloudRequestBuilder(final Context context) {
        this.context = context;
        CommonConst.DEBUG = CommonConst.getDebuggable(this.context);
    }

    /**
     * Returns a fresh builder on every call; only the static domain is shared.
     */
    public static synchronized CloudRequestBuilder getInstance(Context context) {
        return new CloudRequestBuilder(context);
    }

    /**
     * Loaded lazily by getDomain and shared by every builder in the process.
     */
    private static String domain = null;

    private String getDomain() {
        // Read from the av_network.cfg asset under domain_all; if the asset fails to load, domain
        // stays null and the load is retried on the next call.
        if (domain == null) {
            Properties prop = new Properties();
            InputStream in = null;
            try {
                in = context.getAssets().open("av_network.cfg");
                prop.load(in);
                domain = prop.getProperty("domain_all");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return domain == null ? "http://scan-api.example/" : domain;
    }

    public final String[] buildScanParams(final List<AppInfo> appInfos)
            throws UnsupportedEncodingException, JSONException {
        // Seconds since the epoch; the same value goes into the signature and the query string, so
        // the two always match.
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        String appKey = CommonConst.getAppKey(context);
        String appSecret = CommonConst.getAppSecret(context);
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException();
        }

        // 签名字符串
        StringBuilder sb = new StringBuilder();
        // 请求 URL
        StringBuilder sb1 = new StringBuilder();
        JSONObject paramsObject = new JSONObject();

        // Apps are grouped by signature SHA-1, which becomes the JSON key for each group's
        // entries.
        Map<String, List<AppInfo>> groups = new HashMap<String, List<AppInfo>>();
        for (int i = 0; i < appInfos.size(); i++) {

            AppInfo appInfo = appInfos.get(i);
            if (TextUtils.isEmpty(appInfo.sigSHA1)) {
                // Files of 5,242,880 bytes or more skip signature extraction; they, and apps whose
                // extraction returns null, are grouped under an empty key.
                if (new File(appInfo.apkPath).length() < 5 * 1024 * 1024) {
                    appInfo.sigSHA1 = SHA1Util.getSigSHA1(appInfo.apkPath);
                }
                if (appInfo.sigSHA1 == null) {
                    appInfo.sigSHA1 = "";
                }
            }
            if (appInfo.sigSHA1 != null) {
                List<AppInfo> group = groups.get(appInfo.sigSHA1);
                if (group == null) {
                    group = new ArrayList<AppInfo>();
                    group.add(appInfo);
                    groups.put(appInfo.sigSHA1, group);
                } else {
                    group.add(appInfo);
                }
            }
        }

        for (String key : groups.keySet()) {
            List<AppInfo> group = groups.get(key);
            JSONArray paramPacks = new JSONArray();

            for (AppInfo app : group) {
                JSONArray param = new JSONArray();

                // Apps without a package name or MD5 are left out of the request, but their group
                // key is still written, possibly with an empty array.
                if (TextUtils.isEmpty(app.appPackName) || TextUtils.isEmpty(app.md5)) {
                    continue;
                }

                // Each entry is an array of package name, MD5, version code as text, and version
                // name.
                param.put(app.appPackName);
                param.put(app.md5);
                param.put("" + app.apkVersion);
                param.put(app.apkVersionName);
                paramPacks.put(param);
            }
            if (paramPacks.length() >= 0) {
                paramsObject.put(key, paramPacks);
            }
        }

        JSONObject bodyObject = new JSONObject();
        // The signed string is "ecd=1param=" followed by the JSON, while the body wraps the same
        // JSON text under "param".
        String param = "ecd=1param=" + paramsObject.toString();
        bodyObject.put("param", paramsObject.toString());

        sb.append(timestamp).append(param).append(appSecret);
        // E.g. with key K, time T and params P, the signature is the MD5 of K + T + "ecd=1param="
        // + P + secret.
        String sign = MD5Util.getMD5(appKey + sb.toString());

        sb1.append(getDomain()).append("v3/security/scan?appkey=").append(appKey).append("&timestamp=")
                .append(timestamp).append("&sign=").append(sign).append("&ecd=1");

        String[] params = new String[2];
        params[0] = sb1.toString();
        // The JSON body is encrypted with the app secret as key, and the resulting bytes are
        // turned into a String as UTF-8; getBytes uses the platform default charset.
        params[1] = new String(BlowfishJavaUtil.encryptByWrap(CommonConst.getAppSecret(context), bodyObject
                .toString().getBytes()), "utf-8");

        if (CommonConst.DEBUG) {
            Log.i("avscan", "cloud scan req[0] : " + params[0]  + " \n ; req[1] : " + params[1]);
        }
        return params;
    }

    /**
     * Uses the same signing scheme as buildScanParams, but the body is returned unencrypted.
     */
    public final String[] buildVirusParams(final List<String> names) {
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        String appKey = CommonConst.getAppKey(context);
        String appSecret = CommonConst.getAppSecret(context);
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException();
        }
        // 签名字符串
        StringBuilder sb = new StringBuilder();
        // 请求 URL
        StringBuilder sb1 = new StringBuilder();

        JSONArray nameArray = new JSONArray();

        for (int i = 0; i < names.size(); i++) {
            nameArray.put(names.get(i));
        }

        String param = "names=" + nameArray.toString();
        sb.append(timestamp).append(param).append(appSecret);
        String sign = MD5Util.getMD5(appKey + sb.toString());

        sb1.append(getDomain()).append("v1/security/viruses?appkey=").append(appKey).append("&timestamp=")
                .append(timestamp).append("&sign=").append(sign);

        String[] params = new String[2];
        params[0] = sb1.toString();
        // The body is exactly the signed string, so any change to its format also changes the
        // signature input.
        params[1] = param;
        return params;
    }
}
