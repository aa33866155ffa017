// Stand-in for the ad SDK's IAdSdk base class (a native ad source); the real SDK is not served.
// Called members only.
package com.wsadx.sdk;

import android.content.Context;

public abstract class IAdSdk {
    /** Whether splash ads may be skipped; set from the ad settings. */
    public static boolean sSkipEnabled;
    protected static String sUid;

    protected String packageName;
    protected String appTitle;
    protected int width;
    protected int height;
    protected IAdListener listener;

    public static void setUid(String uid) {
        sUid = uid;
    }

    public void setAppInfo(String packageName, String appTitle) {
        this.packageName = packageName;
        this.appTitle = appTitle;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setNativeAdListener(IAdListener listener) {
        this.listener = listener;
    }

    public abstract void init(Context context, String host, String app, String slotId);

    /** Requests up to count ads; each one reaches the listener's onAdLoaded. */
    public abstract void loadAd(int count);
}
