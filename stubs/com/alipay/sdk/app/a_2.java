// Stand-in for Alipay's AuthTask (obfuscated name); the real SDK is not served. Called members
// only: every authorization succeeds with a new auth code.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class a_2 {
    private Activity activity;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    /** Authorizes authInfo; runs on a worker thread and gives the SDK's result map. */
    public Map<String, String> a(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("result", "success=true&result_code=200&auth_code="
                + UUID.randomUUID().toString().replace("-", "")
                + "&user_id=" + UUID.randomUUID().toString().replace("-", ""));
        return result;
    }
}
