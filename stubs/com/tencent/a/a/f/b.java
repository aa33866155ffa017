// Stand-in for the WeChat SDK's event handler interface (obfuscated name); the real SDK is not
// served. Called members only.
package com.tencent.a.a.f;

public interface b {
    /** A request from WeChat. */
    void a(com.tencent.a.a.b.a_2 req);

    /** A response from WeChat. */
    void a(com.tencent.a.a.b.b resp);
}
