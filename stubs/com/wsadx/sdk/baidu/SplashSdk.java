// Stand-in for the ad SDK's baidu splash ad source; the real SDK is not served. It is the toutiao
// stand-in under the name the app loads.
package com.wsadx.sdk.baidu;

public class SplashSdk extends com.wsadx.sdk.toutiao.SplashSdk {
}
