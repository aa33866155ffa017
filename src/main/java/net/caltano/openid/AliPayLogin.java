/*
 * Fetches an Alipay auth-info string from the server, runs the Alipay SDK sign-in with it on a
 * background thread, and pulls the `auth_code` out of the SDK's result string. The code is passed
 * to the shared OpenIdCallback as the third argument, under the platform "alipay". There is one
 * lazily created instance. Each `login` call overwrites the stored listener, so the result goes to
 * the most recent caller.
 */
package net.caltano.openid;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.AuthTask;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import net.caltano.conf.ApiEndpoints;
import net.caltano.stats.Analytics;
import net.caltano.stats.DeviceInfo;

public class AliPayLogin {
    /**
     * Created on first `getInstance` call. Creation is not synchronized.
     */
    private static AliPayLogin instance;

    public static AliPayLogin getInstance() {
        if (instance == null) {
            instance = new AliPayLogin();
        }
        return instance;
    }

    /**
     * Set by `login`. It is read both in the AQuery callback and on the worker thread.
     */
    private OpenIdCallback listener;

    public void login(final Activity activity, OpenIdCallback callback) {
        this.listener = callback;
        AQuery aq = new AQuery(activity.getApplicationContext());
        aq.ajax(ApiEndpoints.URL_ALIPAY_AUTH + "?" + DeviceInfo.getQueryParams(), String.class, new AjaxCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                // A null result is treated as a failed request, and the listener gets nulls for
                // both id and token.
                if (object == null) {
                    // The auth info request failed: no id and no token.
                    if (listener != null) {
                        listener.onLoginResult("alipay", null, null);
                    }
                    return;
                }
                // Surrounding whitespace is trimmed from the response body before it is handed to
                // the SDK.
                final String authInfo = ((String) object).trim();
                Runnable authRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // `authV2` blocks until the Alipay flow returns, so it runs on its own
                            // thread rather than on the AQuery callback's thread.
                            AuthTask authTask = new AuthTask(activity);
                            // 调用授权接口，获取授权结果
                            Map<String, String> result = authTask.authV2(authInfo, true);
                            String resultStr = result.get("result");
                            String code = null;
                            String key = "auth_code=";
                            // Example: for "success=true&auth_code=ABC&user_id=1", `k` lands just
                            // past "auth_code=", `n` is at the next "&", and `code` becomes "ABC".
                            // If no "&" follows, the code runs to the end of the string. If the
                            // key is absent, the listener is not called at all.
                            int k =resultStr.indexOf(key);
                            if (k != -1) {
                                k += key.length();

                                int n = resultStr.indexOf("&", k);
                                if (n != -1) {
                                    code = resultStr.substring(k, n);
                                } else {
                                    code = resultStr.substring(k);
                                }
                                if (listener != null) {
                                    // The openId slot is null and the code travels in the
                                    // access-token slot.
                                    listener.onLoginResult("alipay", null, code);
                                }
                            }

                            Log.d("AliUtils", result.keySet().toString());
                        } catch (Exception ex) {
                            // Any exception is reported to analytics and the listener is not
                            // notified. This includes a missing "result" entry, which leaves
                            // `resultStr` null.
                            Analytics.reportError(ex);
                        }
                    }
                };
                Thread authThread = new Thread(authRunnable);
                authThread.start();
            }
        });
    }
}
