// Stand-in for the ad SDK's ISplashListener interface; the real SDK is not served. Called members
// only.
package com.wsadx.sdk;

public interface ISplashListener {
    void onPresent();

    void onDismiss();

    void onTick(long timeLeft);

    void onClick();

    void onError(String error);
}
