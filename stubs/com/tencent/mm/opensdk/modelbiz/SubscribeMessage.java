// Stand-in for the WeChat SDK's SubscribeMessage (see openapi.IWXAPI), of which the app names only
// its response type.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SubscribeMessage {

    public static class Resp extends BaseResp {
    }
}
