// Stand-in for the WeChat SDK's base request class (see openapi.IWXAPI).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
