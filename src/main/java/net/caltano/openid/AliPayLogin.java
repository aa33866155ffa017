package net.caltano.openid;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import net.caltano.conf.ApiEndpoints;
import net.caltano.stats.Analytics;
import net.caltano.stats.DeviceInfo;

public class AliPayLogin {
    private static AliPayLogin instance;

    public static AliPayLogin getInstance() {
        if (instance == null) {
            instance = new AliPayLogin();
        }
        return instance;
    }

    private OpenIdCallback listener;

    public void login(final Activity activity, OpenIdCallback callback) {
        this.listener = callback;
        com.a.a_2 aq = new com.a.a_2(activity.getApplicationContext());
        aq.a(ApiEndpoints.URL_ALIPAY_AUTH + "?" + DeviceInfo.getQueryParams(), String.class, new com.a.b.b() {
            @Override
            public void callback(String url, Object object, com.a.b.c status) {
                final String authInfo = ((String) object).trim();
                Runnable authRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            com.alipay.sdk.app.a_2 authTask = new com.alipay.sdk.app.a_2(activity);
                            // 调用授权接口，获取授权结果
                            Map<String, String> result = authTask.a(authInfo, true);
                            String resultStr = result.get("result");
                            String code = null;
                            String key = "auth_code=";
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
                                    listener.onLoginResult("alipay", null, code);
                                }
                            }

                            Log.d("AliUtils", result.keySet().toString());
                        } catch (Exception ex) {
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
