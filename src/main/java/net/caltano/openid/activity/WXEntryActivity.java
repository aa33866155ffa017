/*
 * The Activity the WeChat SDK launches to deliver responses. `onCreate` and `onNewIntent` pass the
 * incoming intent to the WxLogin singleton, which dispatches it back to `onReq` or `onResp`.
 * `onResp` forwards the response to WxLogin and then closes the activity.
 */
package net.caltano.openid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import net.caltano.openid.WxLogin;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Stays null if WxLogin.init never ran. In that case no intent is handed over and `onResp` is
     * not reached this way.
     */
    private WxLogin wxLogin;

    @Override
    public void onReq(BaseReq req) {
        Log.d("WXEntryActivity", "onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("WXEntryActivity", "onResp" + resp);
        wxLogin.handleResponse(resp);
        try {
            // A failure while closing is only logged.
            this.finish();
        } catch (Exception ex) {
            Log.e("WXEntryActivity", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxLogin = WxLogin.getInstance();
        if (wxLogin != null) {
            wxLogin.handleIntent(getIntent(), this);
        }
        Log.d("WXEntryActivity", "onCreate");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (wxLogin != null) {
            wxLogin.handleIntent(intent, this);
        }
        Log.d("WXEntryActivity", "onNewIntent");
    }

}
