/*
 * Thin wrappers over org.json that take one value out of JSON text or a JSONObject. getValByKey
 * and getJsonArray throw JSONException when the key is missing or the type is wrong; getJsonStr
 * never throws.
 */
package com.baidu.security.scansdk.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /** The value under key in the JSON object text (a JSONObject, JSONArray, String, number …). */
    public static Object getValByKey(String json, String key) throws JSONException {
        // Parses the whole text on every call, so reading several keys from the same text repeats
        // the parse.
        return new JSONObject(json).get(key);
    }

    public static JSONArray getJsonArray(JSONObject obj, String key) throws JSONException {
        return obj.getJSONArray(key);
    }

    /** The value as text, "" when missing. */
    public static String getJsonStr(JSONObject obj, String key) {
        // optString turns a number or boolean into its text form.
        return obj.optString(key);
    }
}
