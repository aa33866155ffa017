// Stand-in for the WeChat SDK's event handler interface (see IWXAPI). Called members only.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    /** A request from WeChat. */
    void onReq(BaseReq req);

    /** A response from WeChat. */
    void onResp(BaseResp resp);
}
