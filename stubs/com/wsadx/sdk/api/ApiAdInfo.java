// Stand-in for the ad SDK's ApiAdInfo (one ad from the SDK's own API); the real SDK is not served.
// Called members only. It serves feed slots and, as a reward ad, "plays" its video at once.
package com.wsadx.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.wsadx.sdk.IRewardAdInfo;

public class ApiAdInfo extends IRewardAdInfo {
    private static final long LIFETIME = 30 * 60 * 1000L;
    private static int count = 0;

    private final String brand;
    private final int index;
    private final long loadTime;
    private boolean shown;
    private OnRewardListener rewardListener;

    public ApiAdInfo(String brand) {
        this.brand = brand;
        this.index = ++count;
        this.loadTime = System.currentTimeMillis();
    }

    public String getBrand() {
        return brand;
    }

    @Override
    public String getSdkBrand() {
        return brand;
    }

    @Override
    public String getTitle() {
        return brand + "广告" + index;
    }

    @Override
    public String getDesc() {
        return brand + "广告" + index + "的说明";
    }

    @Override
    public String getSource() {
        return brand;
    }

    @Override
    public String getImgUrl() {
        return "http://127.0.0.1/ad/" + brand + "/" + index + ".png";
    }

    @Override
    public View getAdLayout() {
        return null;
    }

    @Override
    public boolean isApp() {
        return false;
    }

    @Override
    public boolean timeout() {
        return System.currentTimeMillis() - loadTime > LIFETIME;
    }

    @Override
    public void setOnRewardListener(OnRewardListener listener) {
        rewardListener = listener;
    }

    @Override
    public boolean hasShow() {
        return shown;
    }

    /** Marks the ad shown; a reward ad then reports its whole video on the main thread. */
    @Override
    public void show(View view) {
        shown = true;
        final OnRewardListener listener = rewardListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onShow();
                    listener.onReward();
                    listener.onComplete();
                    listener.onClose();
                }
            });
        }
    }

    @Override
    public void click(View view) {
        if (rewardListener != null) {
            rewardListener.onClick();
        }
        if (sAdPoints != null) {
            sAdPoints.onClick(view.getContext());
        }
    }
}
