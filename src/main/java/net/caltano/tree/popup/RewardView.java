/*
 * Wraps one inflated floating reward view. It places the view at a random spot inside the parent
 * and shows the reward's text, with a background chosen by whether the score is positive. It keeps
 * the view bobbing with a vertical shake. A click hides the view and asks RewardPopupManager to
 * claim the bound reward, which in turn removes the view through the container's listener.
 */
package net.caltano.tree.popup;

import android.support.design.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caltano.animation.AnimationHelper;
import net.caltano.conf.alert.RewardInfo;
import net.caltano.util.DensityUtils;

/**
 * 悬浮奖励
 */

public class RewardView implements View.OnClickListener {
    private RewardInfo reward;
    public View view;
    private TextView titleView;
    private int padding;

    public RewardView(ViewGroup group) {
        padding = DensityUtils.dpToPx(group.getContext(), 5.0F);
        view = DensityUtils.inflate(group, 2130968657);
        view.setOnClickListener(this);
        titleView = view.findViewById(R.id.title);

        // x falls in [0, parent width minus view width) and y in [padding, parent height minus
        // view height minus padding); for example, a 100px view in a 400px-high parent with 10px
        // padding gets y from 10 to 289.
        int sw = DensityUtils.getWidth(group) - DensityUtils.getWidth(view);
        int sh = DensityUtils.getHeight(group) - DensityUtils.getHeight(view) - (padding * 2);
        DensityUtils.setX(view, (int) (sw * Math.random()));
        DensityUtils.setY(view, (int) (sh * Math.random()) + padding);
    }

    public void bind(RewardInfo info) {
        reward = info;
        titleView.setText(reward.getRewardText());
        if (reward.getScore() > 0) {
            titleView.setBackgroundResource(2130903081);
        } else {
            titleView.setBackgroundResource(2130903078);
        }
        // Duration is 600 to 799 ms, picked at random per view, so several views do not share one
        // period; amplitude is 5 dp.
        AnimationHelper.shakeVertical(view, (int) (Math.random() * 200) + 600, DensityUtils
                .dpToPx(view.getContext(), 5.0F));
    }

    @Override
    public void onClick(View v) {
        // Cleared and hidden before the claim, so the view vanishes at once even before the
        // listener removes it.
        view.clearAnimation();
        view.setVisibility(View.GONE);
        RewardPopupManager.getInstance().claimReward(v.getContext(), reward);
    }
}
