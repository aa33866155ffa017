// Stand-in for the WeChat SDK's API factory (see IWXAPI). Called members only: an auth request is
// authorized at once and answered through the app's wxapi.WXEntryActivity, as WeChat would.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * createWXAPI ignores checkSignature, which the SDK uses to check WeChat's signature, and
 * isWXAppInstalled always answers true, unlike the SDK, which checks for WeChat; sendReq opens the
 * app's own WXEntryActivity with errCode 0 and a random code, and handleIntent reads those extras
 * back into a SendAuth.Resp.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext(), appId);
    }

    private static class WXApi implements IWXAPI {
        private static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
        private static final String KEY_CODE = "_wxapi_sendauth_resp_token";
        private static final String KEY_STATE = "_wxapi_sendauth_resp_state";

        private Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(KEY_CODE)) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(KEY_ERR_CODE, -1);
            resp.code = intent.getStringExtra(KEY_CODE);
            resp.state = intent.getStringExtra(KEY_STATE);
            handler.onResp(resp);
            return true;
        }

        /** An auth request opens the app's <package>.wxapi.WXEntryActivity with a new code. */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_ERR_CODE, 0);
            intent.putExtra(KEY_CODE, UUID.randomUUID().toString().replace("-", ""));
            intent.putExtra(KEY_STATE, ((SendAuth.Req) req).state);
            context.startActivity(intent);
            return true;
        }
    }
}
