// Stand-in for the ad SDK's IAdListener interface; the real SDK is not served. Called members only.
package com.wsadx.sdk;

public interface IAdListener {
    void onAdError(String message);

    void onAdLoaded(IAdInfo info);

    void onAdStatusChanged(IAdInfo info);
}
