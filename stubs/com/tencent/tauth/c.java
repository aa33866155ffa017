// Stand-in for the QQ SDK's Tencent class (obfuscated name); the real SDK is not served. Called
// members only: a login is authorized at once with an open id kept for this install.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class c {
    private Context context;
    private String appId;

    private c(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static c a(String appId, Context context) {
        return new c(appId, context);
    }

    /** Login from an activity. */
    public void a(Activity activity, String scope, b listener) {
        login(listener);
    }

    /** Login from a fragment. */
    public void a(Fragment fragment, String scope, b listener) {
        login(listener);
    }

    /** Reads a login result; the stand-in has answered the listener already. */
    public void a(Intent data, b listener) {
    }

    private void login(final b listener) {
        SharedPreferences prefs = context.getSharedPreferences("tauth_" + appId, Context.MODE_PRIVATE);
        String openId = prefs.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("openid", openId).apply();
        }
        Map<String, String> values = new HashMap<>();
        values.put("openid", openId);
        values.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        final JSONObject response = new JSONObject(values);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(response);
            }
        });
    }
}
