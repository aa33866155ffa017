// Stand-in for the ad SDK's IRewardAdInfo base class (a reward video ad); the real SDK is not
// served. Called members only.
package com.wsadx.sdk;

public abstract class IRewardAdInfo extends IAdInfo {

    public abstract void setOnRewardListener(OnRewardListener listener);

    public abstract boolean hasShow();

    public interface OnRewardListener {
        void onClick();

        void onClose();

        void onComplete();

        void onRemove();

        void onReward();

        void onShow();
    }
}
