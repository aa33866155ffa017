// Stand-in for the QQ SDK's Tencent class; the SDK is not served. Called members only: a login
// is authorized at once with an open id kept for this install.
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

public class Tencent {
    private Context context;
    private String appId;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** Login from an activity. */
    public void login(Activity activity, String scope, IUiListener listener) {
        login(listener);
    }

    /** Login from a fragment. */
    public void login(Fragment fragment, String scope, IUiListener listener) {
        login(listener);
    }

    /** Reads a login result; the stand-in has answered the listener already. */
    public void handleLoginData(Intent data, IUiListener listener) {
    }

    private void login(final IUiListener listener) {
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
                listener.onComplete(response);
            }
        });
    }
}
