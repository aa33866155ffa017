// Stand-in for the WeChat SDK's IWXAPI. The SDK is served, but it only talks to the WeChat app,
// which this host lacks; WXAPIFactory's stand-in answers as the app would. Called members only.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    /** Registers the app. */
    boolean registerApp(String appId);

    /** Whether WeChat is installed. */
    boolean isWXAppInstalled();

    /** Hands the response an intent carries to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** Sends a request to WeChat. */
    boolean sendReq(BaseReq req);
}
