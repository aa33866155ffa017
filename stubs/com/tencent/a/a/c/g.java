// Stand-in for the WeChat SDK's g (obfuscated name), of which the app names only its response
// type b; the real SDK is not served.
package com.tencent.a.a.c;

public class g {

    public static class b extends com.tencent.a.a.b.b {
    }
}
