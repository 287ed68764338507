// Stand-in for the unserved com.dianxinos.DXStatService stats service: the install's token, made once and kept in preferences.
package com.dianxinos.DXStatService.stat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TokenManager {

    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dx_stat", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
