/*
 * Routes rewards to the reward page. A score offer needs a video, while an incoming reward is
 * reported to the server when it carries a task and otherwise handed to MainActivity.showReward.
 * Each page built here fills a RewardInfo, wraps it in a new RewardPageFragment and passes it to
 * MainActivity.showRewardPage.
 */
package net.caltano.tree.reward;

import android.content.Context;

import net.caltano.conf.AppConfig;
import net.caltano.conf.UnitUtils;
import net.caltano.conf.alert.RewardInfo;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.tree.MainActivity;

public class RewardHelper {
    public static void showScoreReward(Context context, double score) {
        GameContext gameContext = GameContext.getInstance(context);
        UserManager userManager = UserManager.getInstance(context);
        // The video offer appears only while the fast-buy reward count is below the user's maximum
        // and video is enabled. Otherwise a toast is shown and no page opens.
        if (gameContext.getFastBuyReward() < userManager.getMaxFastBuyReward() && userManager.isVideoEnabled()) {
            RewardInfo rewardInfo = new RewardInfo();
            rewardInfo.setType("score");
            if (gameContext.getFastBuyReward() >= 3) {
                // From the third fast-buy reward on, the offered score drops by a tenth per count,
                // with a floor of 0.3. Count 3 gives 0.7 and count 5 gives 0.5. Count 7 or more
                // gives 0.3.
                float multiplier = (10 - gameContext.getFastBuyReward()) / 10f;
                if (multiplier < 0.3f) multiplier = 0.3f;
                score *= multiplier;
            }
            rewardInfo.setScore(score);
            rewardInfo.setMustShowVideo(true);
            rewardInfo.setDoubleReward(1);
            rewardInfo.setButton("看视频可获得 " + UnitUtils.formatCount(score) + AppConfig.luckName);
            RewardPageFragment fragment = new RewardPageFragment();
            fragment.setReward(rewardInfo);
            MainActivity.showRewardPage(fragment);
        } else {
            MainActivity.showToast("福气值不足");
        }
    }

    public static void handleReward(Context context, RewardInfo rewardInfo) {
        // A reward tied to a task goes to the server instead of being shown here.
        if (rewardInfo.getTask() != null) {
            UserRequest request = new UserRequest(context);
            request.reportTaskReward(rewardInfo);
        } else {
            MainActivity.showReward(rewardInfo);
        }
    }

    public static void showReward(RewardInfo rewardInfo) {
        // The button text is replaced with a plain claim label only when doubleReward is 0. Any
        // other value keeps the button text already set.
        if (rewardInfo.getDoubleReward() == 0) {
            rewardInfo.setButton("领取奖励");
        }
        RewardPageFragment fragment = new RewardPageFragment();
        fragment.setReward(rewardInfo);
        MainActivity.showRewardPage(fragment);
    }
}
