// Stand-in for the ad SDK's ApiAdSdk (ads served over the SDK's own API); the real SDK is not
// served. Called members only: every ad it loads is a local ApiAdInfo.
package com.wsadx.sdk.api;

import android.content.Context;

import com.wsadx.sdk.IAdSdk;

public class ApiAdSdk extends IAdSdk {
    private final String brand;
    private Context context;
    private String host;
    private String app;
    private String slotId;

    public ApiAdSdk(String brand) {
        this.brand = brand;
    }

    @Override
    public void init(Context context, String host, String app, String slotId) {
        this.context = context;
        this.host = host;
        this.app = app;
        this.slotId = slotId;
    }

    /** Hands one new ad of this brand to the listener, at once. */
    @Override
    public void loadAd(int count) {
        if (listener != null) {
            listener.onAdLoaded(new ApiAdInfo(brand));
        }
    }
}
