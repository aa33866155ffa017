package net.caltano.tree.popup;

import net.caltano.conf.alert.RewardInfo;
import net.caltano.game.reward.RewardHandler;

/**
 * Holds the server's box reward and offers it on the board as a floating reward until it is
 * claimed.
 */
public class BoxRewardHandler extends RewardHandler {
    private RewardInfo box;

    BoxRewardHandler() {
        instance = this;
    }

    @Override
    public boolean isAvailable() {
        return RewardPopupManager.getInstance().getRewards().contains(box);
    }

    @Override
    public void showReward(RewardInfo rewardInfo) {
        box = rewardInfo;
        RewardPopupManager.getInstance().addReward(rewardInfo);
    }
}
