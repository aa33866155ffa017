/*
 * Full-screen fragment that plays a particle animation of a reward icon moving from a fixed start
 * point to an end point chosen by reward type. The type is set through newInstance before the view
 * exists, and onViewCreated uses it to pick the icon, the particle scale and the end point. A
 * sound plays at the animation's midpoint and the fragment closes when the animation finishes. A
 * touch closes it early only after five seconds, and back presses are swallowed.
 */
package net.caltano.tree.reward;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import net.caltano.base.R;
import net.caltano.conf.game.SoundManager;
import net.caltano.ui.BaseFragment;
import net.caltano.view.ParticleView;

/**
 * 领取奖励粒子动画
 */

public class ParticleRewardFragment extends BaseFragment implements View.OnTouchListener, ParticleView.AnimListener {
    private Drawable icon;
    private long startTime;
    private String rewardType;

    public static BaseFragment newInstance(String type) {
        ParticleRewardFragment fragment = new ParticleRewardFragment();
        fragment.setRewardType(type);
        return fragment;
    }

    private void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    @Override
    protected int getLayoutRes() {
        return 2130968625;
    }

    @Override
    public boolean handleBack() {
        // Consuming back means the animation cannot be dismissed with the back key.
        return true;
    }

    @Override
    public void onMidway() {
        SoundManager.getInstance(getContext()).playPoints();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources res = view.getResources();

        int statusBarHeight = res.getDimensionPixelSize(R.dimen.status_bar_height);

        float scale;
        float density = res.getDisplayMetrics().density;
        // Coordinates are dp converted to pixels; at density 2.0 the start point is (360, 720).
        Point startPoint = new Point((int) (180 * density), (int) (360 * density));
        Point endPoint;
        // Only the literal type points takes this branch; any other value, including null and
        // score, uses the 1.2 scale and the second icon and end point.
        if ("points".equals(rewardType)) {
            scale = 0.8f;
            icon = res.getDrawable(2130903062);
            // The end y is offset by the status bar height; at density 2 with a 48px bar the end
            // point is (100, 88).
            endPoint = new Point((int) (50 * density), statusBarHeight + (int) (20 * density));

        } else {
            scale = 1.2f;
            icon = res.getDrawable(2130903063);
            endPoint = new Point((int) (110 * density), statusBarHeight + (int) (110 * density));
        }

        // Recorded just before the animation starts; onTouch measures the five-second grace period
        // from here.
        startTime = System.currentTimeMillis();
        ParticleView particleView = (ParticleView) view;
        particleView.start(icon, startPoint, endPoint, 18, scale);
        particleView.setOnAnimFinishListener(this);
        particleView.setOnTouchListener(this);
    }

    @Override
    public void onFinish() {
        close();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Example: a touch 3 s after the start is ignored and one at 6 s closes the fragment;
        // returning false leaves the touch unconsumed.
        if (startTime + 5000 < System.currentTimeMillis()) {
            close();
        }
        return false;
    }
}
