/*
 * Lazily created singleton that holds the queue of floating rewards and notifies one listener of
 * each addition and removal. addReward caps the queue at 8 entries and silently drops extras.
 * claimReward removes the entry, notifies the listener and then hands the reward to RewardHelper.
 * getRewards returns the live list, which PopRewardContainer reads to rebuild views for rewards
 * queued before it attached.
 */
package net.caltano.tree.popup;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.caltano.conf.alert.RewardInfo;
import net.caltano.tree.reward.RewardHelper;

/**
 * 悬浮奖励管理类
 */

public class RewardPopupManager {

    private static RewardPopupManager instance;
    /**
     * Only one listener is kept: setting a new one replaces the previous one, and null turns
     * notifications off.
     */
    private RewardListener listener;
    private List<RewardInfo> rewards = new ArrayList<>();

    private RewardPopupManager() {
        // The server's box reaches this handler and is offered here.
        new BoxRewardHandler();
    }

    public static RewardPopupManager getInstance() {
        if (instance == null) {
            instance = new RewardPopupManager();
        }
        return instance;
    }

    /**
     * The list is updated before the listener hears of it; a reward not in the list still reaches
     * the listener and RewardHelper.
     */
    public void claimReward(Context context, RewardInfo info) {
        rewards.remove(info);
        if (listener != null)
            listener.onRewardRemoved(info);
        RewardHelper.handleReward(context, info);
    }

    public void addReward(RewardInfo info) {
        // Example: with 8 rewards queued, a ninth call does nothing and the listener is not told.
        if (rewards.size() < 8) {
            rewards.add(info);
            if (listener != null)
                listener.onRewardAdded(info);
        }
    }

    public void setListener(RewardListener listener) {
        this.listener = listener;
    }

    public List<RewardInfo> getRewards() {
        return rewards;
    }

    public interface RewardListener {
        void onRewardAdded(RewardInfo info);

        void onRewardRemoved(RewardInfo info);
    }
}
