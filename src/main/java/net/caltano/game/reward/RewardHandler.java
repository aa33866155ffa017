/*
 * Abstract reward presenter held as one static instance that subclasses assign; getInstance
 * returns null until one does.
 */
package net.caltano.game.reward;

import net.caltano.conf.alert.RewardInfo;

public abstract class RewardHandler {

    abstract public boolean isAvailable();

    abstract public void showReward(RewardInfo rewardInfo);

    protected static RewardHandler instance;

    public static RewardHandler getInstance(){
        return instance;
    }
}
