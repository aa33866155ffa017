// Stand-in for the QQ SDK's UI error (obfuscated name); the real SDK is not served. The app only
// names the type.
package com.tencent.tauth;

public class d {
}
