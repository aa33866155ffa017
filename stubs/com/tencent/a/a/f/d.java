// Stand-in for the WeChat SDK's API factory (obfuscated name); the real SDK is not served. Called
// members only.
package com.tencent.a.a.f;

import android.content.Context;

public class d {

    public static a_2 a(Context context, String appId, boolean checkSignature) {
        return new a_2(context.getApplicationContext(), appId);
    }
}
