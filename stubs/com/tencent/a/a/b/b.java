// Stand-in for the WeChat SDK's base response class (obfuscated name); the real SDK is not
// served. Called members only.
package com.tencent.a.a.b;

public abstract class b {
    public String d;
}
