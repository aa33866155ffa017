// Stand-in for the WeChat SDK's base request class (obfuscated name); the real SDK is not served.
package com.tencent.a.a.b;

public abstract class a_2 {
}
