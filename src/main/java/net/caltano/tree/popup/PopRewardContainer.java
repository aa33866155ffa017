/*
 * Mirrors the reward queue held by the RewardPopupManager singleton as views inside a given
 * ViewGroup. The constructor registers itself as the manager's only listener and then replays
 * every reward already queued, so rewards added before it existed still appear. Later additions
 * and claims arrive through the two callbacks. A map from each RewardInfo to its RewardView lets a
 * removal find the view to take out.
 */
package net.caltano.tree.popup;

import android.util.Log;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caltano.conf.alert.RewardInfo;

/**
 * 悬浮奖励容器
 */

public class PopRewardContainer implements RewardPopupManager.RewardListener {
    private static final String TAG = "PopRewardContainer";
    private ViewGroup container;
    /**
     * Keyed by RewardInfo, so finding a view on removal depends on RewardInfo's equals and
     * hashCode; a reward that is not in the map is ignored.
     */
    private Map<RewardInfo, RewardView> rewardViews = new HashMap<>();

    public PopRewardContainer(ViewGroup container) {
        this.container = container;
        RewardPopupManager.getInstance().setListener(this);
        List<RewardInfo> rewards = RewardPopupManager.getInstance()
                .getRewards();
        for (int i = 0; i < rewards.size(); i++) {
            onRewardAdded(rewards.get(i));
        }
    }

    public void detach() {
        // Only stops notifications; views already added stay in the container.
        RewardPopupManager.getInstance().setListener(null);
    }

    @Override
    public void onRewardAdded(RewardInfo info) {
        RewardView view = new RewardView(container);
        view.bind(info);
        rewardViews.put(info, view);
        container.addView(view.view);
        Log.d(TAG, "onPopRewardAdded");
    }

    @Override
    public void onRewardRemoved(RewardInfo info) {
        RewardView rewardView = rewardViews.get(info);
        if (rewardView != null) {
            rewardViews.remove(info);
            container.removeView(rewardView.view);
        }

    }
}
