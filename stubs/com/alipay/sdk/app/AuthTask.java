// Stand-in for Alipay's AuthTask. The SDK is served, but it authorizes through the Alipay app or
// Alipay's web login, which this host lacks. Called members only: every authorization succeeds
// with a new auth code.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthTask {
    private Activity activity;

    public AuthTask(Activity activity) {
        this.activity = activity;
    }

    /** Authorizes authInfo; runs on a worker thread and gives the SDK's result map. */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("result", "success=true&result_code=200&auth_code="
                + UUID.randomUUID().toString().replace("-", "")
                + "&user_id=" + UUID.randomUUID().toString().replace("-", ""));
        return result;
    }
}
