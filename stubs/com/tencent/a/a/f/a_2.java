// Stand-in for the WeChat SDK's API (obfuscated name); the real SDK is not served. Called members
// only: an auth request is authorized at once and answered through the app's wxapi.WXEntryActivity.
package com.tencent.a.a.f;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class a_2 {
    private static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String KEY_CODE = "_wxapi_sendauth_resp_token";
    private static final String KEY_STATE = "_wxapi_sendauth_resp_state";

    private Context context;
    private String appId;

    a_2(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** Registers the app. */
    public boolean a(String appId) {
        this.appId = appId;
        return true;
    }

    /** Whether WeChat is installed. */
    public boolean a() {
        return true;
    }

    /** Hands the auth response an intent carries to the handler. */
    public boolean a(Intent intent, b handler) {
        if (intent == null || !intent.hasExtra(KEY_CODE)) {
            return false;
        }
        com.tencent.a.a.d.c.b resp = new com.tencent.a.a.d.c.b();
        resp.a = intent.getIntExtra(KEY_ERR_CODE, -1);
        resp.e = intent.getStringExtra(KEY_CODE);
        resp.f = intent.getStringExtra(KEY_STATE);
        handler.a(resp);
        return true;
    }

    /** Sends a request; an auth request opens the app's <package>.wxapi.WXEntryActivity with a new code. */
    public boolean a(com.tencent.a.a.b.a_2 req) {
        if (!(req instanceof com.tencent.a.a.d.c.a_2)) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_ERR_CODE, 0);
        intent.putExtra(KEY_CODE, UUID.randomUUID().toString().replace("-", ""));
        intent.putExtra(KEY_STATE, ((com.tencent.a.a.d.c.a_2) req).d);
        context.startActivity(intent);
        return true;
    }
}
