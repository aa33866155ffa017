// Stand-in for the ad SDK's ISplashSdk interface (a splash ad source); the real SDK is not served.
// Called members only.
package com.wsadx.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface ISplashSdk {
    void setBrand(String brand);

    String getBrand();

    void setSplashListener(ISplashListener listener);

    /** Shows a splash ad in container; the listener hears present, ticks and dismiss, or an error. */
    void init(Activity activity, String appTitle, String host, String sid, String aid,
              ViewGroup container, View skipView);
}
