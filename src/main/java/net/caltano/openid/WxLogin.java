/*
 * Drives WeChat OAuth sign-in through the WeChat OpenSDK. `init` creates and registers the API
 * once. `login` sends a SendAuth request. WeChat answers through WXEntryActivity, which calls
 * `handleIntent` and then `handleResponse`. That method extracts a code and forwards it under
 * "wechat", then clears the listener so each login reports at most once. `getInstance` returns
 * null until `init` has run.
 */
package net.caltano.openid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxLogin {
    private static WxLogin instance;
    private Context context;
    private IWXAPI wxApi;
    private OpenIdCallback listener;

    private WxLogin(Context context, String appId) {
        // The application context is kept for the "not installed" toast.
        this.context = context.getApplicationContext();
        // The third argument turns on the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);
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

    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        wxApi.handleIntent(intent, handler);
        Log.d("WxApi", "handleIntent");
    }

    /**
     * A SubscribeMessage response supplies its openId as the code. A SendAuth response yields a
     * code only when `errCode` is 0. Any other case sends null, which MainActivity shows as a
     * failure.
     */
    public void handleResponse(BaseResp resp) {
        String code = null;
        if (resp instanceof SubscribeMessage.Resp) {
            code = resp.openId;
        } else if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp r = (SendAuth.Resp) resp;
            if (r.errCode == 0) {
                code = r.code;
            }
        }
        if (listener != null) {
            listener.onLoginResult("wechat", null, code);
            // The listener is cleared so a repeated or late response does not trigger a second
            // login.
            listener = null;
        }
    }

    public void login(final OpenIdCallback listener) {
        this.listener = listener;
        // When WeChat is missing, only a toast is shown. No request is sent and the listener is
        // not called.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat echoes `state` back in the response; `handleResponse` does not check it.
            req.state = "demo_wx_login";
            wxApi.sendReq(req);
        }
    }
}
