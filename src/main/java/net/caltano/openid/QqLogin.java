package net.caltano.openid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import org.json.JSONObject;

public class QqLogin implements com.tencent.tauth.b {

    private static QqLogin instance;

    private Context context;
    private com.tencent.tauth.c tencent;
    private OpenIdCallback listener;

    private QqLogin(Context context, String appId) {
        this.context = context.getApplicationContext();
        tencent = com.tencent.tauth.c.a(appId, this.context);
    }

    public static QqLogin getInstance(Context context, String appId) {
        if (instance == null) {
            instance = new QqLogin(context, appId);
        }
        return instance;
    }

    public void login(final Activity activity, OpenIdCallback listener) {
        this.listener = listener;
        tencent.a(activity, "get_user_info", this);
    }

    public void handleIntent(Intent intent) {
        tencent.a(intent, this);
    }

    public void login(Fragment fragment, OpenIdCallback callback) {
        listener = callback;
        tencent.a(fragment, "get_user_info", this);
    }

    @Override
    public void a(Object o) {
        Log.d("QqApi", "onComplete");
        String openId = null, accessToken = null;
        if (o != null) {
            try {
                JSONObject jsonObject = new JSONObject(o.toString());
                openId = jsonObject.getString("openid");
                accessToken = jsonObject.getString("access_token");
            } catch (Exception ex) {
                Log.e("QqApi", ex.getMessage(), ex);
            }
        }
        listener.onLoginResult("qq", openId, accessToken);
    }

    @Override
    public void a(com.tencent.tauth.d error) {

    }

    @Override
    public void b() {

    }
}
