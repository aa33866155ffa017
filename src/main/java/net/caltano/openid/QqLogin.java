/*
 * Wraps the Tencent QQ SDK to sign a user in. It then hands the openid and access token to an
 * OpenIdCallback under the platform "qq". `login` (from an Activity or a Fragment) stores the
 * callback and starts the SDK flow with this object as the IUiListener. The host must pass its
 * activity result to `handleIntent` so the SDK can deliver the response to `onComplete`.
 */
package net.caltano.openid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QqLogin implements IUiListener {

    private static QqLogin instance;

    /**
     * The application context is kept so the long-lived singleton does not hold on to an Activity.
     */
    private Context context;
    private Tencent tencent;
    private OpenIdCallback listener;

    private QqLogin(Context context, String appId) {
        this.context = context.getApplicationContext();
        tencent = Tencent.createInstance(appId, this.context);
    }

    /**
     * The first caller's appId fixes the SDK instance; later appIds are ignored.
     */
    public static QqLogin getInstance(Context context, String appId) {
        if (instance == null) {
            instance = new QqLogin(context, appId);
        }
        return instance;
    }

    public void login(final Activity activity, OpenIdCallback listener) {
        this.listener = listener;
        tencent.login(activity, "get_user_info", this);
    }

    public void handleIntent(Intent intent) {
        tencent.handleLoginData(intent, this);
    }

    public void login(Fragment fragment, OpenIdCallback callback) {
        listener = callback;
        tencent.login(fragment, "get_user_info", this);
    }

    @Override
    public void onComplete(Object o) {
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
    public void onError(UiError error) {

    }

    @Override
    public void onCancel() {

    }
}
