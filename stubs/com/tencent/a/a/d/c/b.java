// Stand-in for the WeChat SDK's auth response (obfuscated name); the real SDK is not served.
// Called members only.
package com.tencent.a.a.d.c;

public class b extends com.tencent.a.a.b.b {
    /** Error code, 0 when authorized. */
    public int a;
    /** Authorization code. */
    public String e;
    /** The request's state. */
    public String f;
}
