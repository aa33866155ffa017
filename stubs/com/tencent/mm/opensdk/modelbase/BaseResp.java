// Stand-in for the WeChat SDK's base response class (see openapi.IWXAPI). Called members only.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    /** Error code, 0 when done. */
    public int errCode;
    public String openId;
}
