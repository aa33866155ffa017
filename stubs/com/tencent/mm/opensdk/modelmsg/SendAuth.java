// Stand-in for the WeChat SDK's auth request and response (see openapi.IWXAPI). Called members only.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        /** Handed back in the response. */
        public String state;
    }

    public static class Resp extends BaseResp {
        /** Authorization code. */
        public String code;
        /** The request's state. */
        public String state;
    }
}
