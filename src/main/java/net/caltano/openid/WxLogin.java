package net.caltano.openid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tencent.a.a.c.g;

public class WxLogin {
    private static WxLogin instance;
    private Context context;
    private com.tencent.a.a.f.a_2 wxApi;
    private OpenIdCallback listener;

    private WxLogin(Context context, String appId) {
        this.context = context.getApplicationContext();
        wxApi = com.tencent.a.a.f.d.a(context, appId, true);
        wxApi.a(appId);
    }

    public static WxLogin getInstance() {
        return instance;
    }

    public static WxLogin init(Context context, String appId) {
        if (instance == null) {
            instance = new WxLogin(context, appId);
        }
        return instance;
    }

    public void handleIntent(Intent intent, com.tencent.a.a.f.b handler) {
        wxApi.a(intent, handler);
        Log.d("WxApi", "handleIntent");
    }

    public void handleResponse(com.tencent.a.a.b.b resp) {
        String code = null;
        if (resp instanceof g.b) {
            String string = resp.d;
            code = string;
        } else if (resp instanceof com.tencent.a.a.d.c.b) {
            com.tencent.a.a.d.c.b r = (com.tencent.a.a.d.c.b) resp;
            if (r.a == 0) {
                code = r.e;
            }
        }
        if (listener != null) {
            listener.onLoginResult("wechat", null, code);
            listener = null;
        }
    }

    public void login(final OpenIdCallback listener) {
        this.listener = listener;
        if (!wxApi.a()) {
            Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            com.tencent.a.a.d.c.a_2 req = new com.tencent.a.a.d.c.a_2();
            req.c = "snsapi_userinfo";
            req.d = "demo_wx_login";
            wxApi.a(req);
        }
    }
}
