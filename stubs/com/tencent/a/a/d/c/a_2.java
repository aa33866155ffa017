// Stand-in for the WeChat SDK's auth request (obfuscated name); the real SDK is not served.
// Called members only.
package com.tencent.a.a.d.c;

public class a_2 extends com.tencent.a.a.b.a_2 {
    /** Scope. */
    public String c;
    /** State, handed back in the response. */
    public String d;
}
