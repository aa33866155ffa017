/*
 * Full-screen reward page that shows a RewardInfo, the user's balance and a feed ad. The user can
 * close it to collect the base reward or watch a rewarded video to double it. A 3-second countdown
 * driven by a Handler reveals a close control; that control, or the request button without video,
 * calls grantReward. grantReward adds the score, multiplied when doubled, and shows an animation
 * or a message. Ad callbacks call requestClaim, which sets doubled and reports the reward to the
 * server; onResume then switches the page to the result view. The reward comes from setReward, or
 * from a static field saved in onSaveInstanceState when the fragment is recreated.
 */
package net.caltano.tree.reward;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wsadx.sdk.IRewardAdInfo;

import net.caltano.ads.conf.AdSpot;
import net.caltano.stats.Analytics;
import net.caltano.animation.AnimationHelper;
import net.caltano.base.R;
import net.caltano.conf.AppConfig;
import net.caltano.conf.UnitUtils;
import net.caltano.conf.alert.RewardInfo;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserInfo;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.tree.MainActivity;
import net.caltano.ui.BaseFragment;
import net.caltano.util.DateUtils;

/**
 * 奖励页面
 */
public class RewardPageFragment extends BaseFragment implements Handler.Callback, View
        .OnClickListener, IRewardAdInfo
        .OnRewardListener, AdSpot.AdSpotCallback, UserRequest.ErrorListener {
    /**
     * Static so it outlives the fragment instance across recreation; onViewCreated takes it and
     * clears it.
     */
    private static RewardInfo pendingReward;
    /**
     * Seconds left before the close control appears.
     */
    private int countdown = 3;
    private TextView titleView;
    private ImageView iconView;
    private TextView pointsView;
    private TextView cashView;
    private TextView requestButton;
    private TextView countdownView;
    private Handler handler;
    private RewardInfo reward;
    private AdSpot adSpot;
    private IRewardAdInfo rewardAd;
    /**
     * True once the video reward is earned or the report fails; it multiplies the score in
     * grantReward and triggers showResult on resume.
     */
    private boolean doubled;
    /**
     * Ensures showResult runs at most once per fragment.
     */
    private boolean resultShown;
    private long requestTime;
    /**
     * Set in onShow when completion is required; onResume checks it to decide whether the user
     * stayed away long enough.
     */
    private long adPlayStart;
    /**
     * adRequestTime marks when a poll started and requestTime when an ad was adopted; their
     * difference is reported as load time.
     */
    private long adRequestTime;
    private FeedAdHolder feedHolder;
    private View animTarget;

    private void updateBalance() {
        UserInfo info = UserManager.getInstance(getContext()).getUserInfo();
        pointsView.setText(UnitUtils.formatBasisPoints(info.getPoints()));
        // The cash line is formatted from the same points value as the points line, through a
        // different formatter.
        cashView.setText("\u2248" + UnitUtils.formatFloat(info.getPoints()) + "\u5143");
    }

    /**
     * Same three cases as the dialog's showRewardAd, except that any non-null ad is adopted even
     * if already shown, in which case playAd does nothing.
     */
    private synchronized void showRewardAd(IRewardAdInfo ad) {
        if (rewardAd != null) {
            playAd();
            if (ad != null && !ad.hasShow() && rewardAd != ad) {
                adSpot.onAdLoaded(ad);
            }
        } else if (ad != null) {
            requestTime = System.currentTimeMillis();
            adSpot.removeListener(this);
            rewardAd = ad;
            playAd();
        } else {
            showMessage("\u6b63\u5728\u8bf7\u6c42\u89c6\u9891\u2026");
        }
    }

    private void grantReward() {
        // Score is added only for rewards without a task; task rewards show the task's points in
        // showResult instead.
        if (reward.getScore() > 0 && reward.getTask() == null) {
            double amount = reward.getScore();
            // Example: score 100 with a multiplier of 2 gives 200 when doubled, and 100 otherwise.
            if (doubled)
                amount *= reward.getDoubleReward();
            GameContext.getInstance(getContext()).addScore(amount);
            if (reward.isMustShowVideo()) {
                GameContext.getInstance(getContext()).claimFastBuyReward();
            }
        }
        // The animation or message appears even when no score was added.
        if (reward.isShowAnim()) {
            MainActivity.showFragment(ParticleRewardFragment.newInstance(reward.getType()));
        } else {
            showMessage("\u5956\u52b1\u9886\u53d6\u6210\u529f");
        }
        Analytics.trackEvent("reward", "success", reward
                .getType(), reward.getSpotOrType());
    }

    private void showResult() {
        // Clears the feed container and polls a new feed ad for the result view.
        feedHolder.refresh();
        requestButton.setVisibility(View.GONE);
        // Score takes precedence over task; with neither, the title stays as it was.
        if (reward.getScore() > 0) {
            titleView.setText("\u606d\u559c\u83b7\u5f97\u5956\u52b1 " +
                    UnitUtils.formatCount(reward.getScore()) + AppConfig.luckName);
        } else if (reward.getTask() != null) {
            titleView.setText(Html.fromHtml("\u606d\u559c\u83b7\u5f97\u5956\u52b1 <font color=\"red\">" +
                    UnitUtils.formatBasisPoints(reward.getTask().getPoints()) + "</font>" + AppConfig
                    .coinName));
        }
        updateBalance();
    }

    private void playAd() {
        if (rewardAd != null && !rewardAd.hasShow()) {
            rewardAd.setOnRewardListener(this);
            showMessage("\u6b63\u5728\u52a0\u8f7d\u89c6\u9891\u2026");
            try {
                rewardAd.show(requestButton);
            } catch (Exception e) {
                Analytics.reportException(e);
                requestButton.post(new Runnable() {
                    @Override
                    public void run() {
                        rewardAd.show(requestButton);
                    }
                });
            }
            // Load time in ms is sent as the event label; a poll at t and adoption at t+800
            // reports 800.
            Analytics.trackEvent("ad_load", requestTime - adRequestTime + "", reward.getType(), reward
                    .getSpotOrType());
        }
        Log.d("RewardPageFragment", "show");
    }

    @Override
    protected int getLayoutRes() {
        return 2130968631;
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler(this);
        countdownView = view.findViewById(2131689751);
        animTarget = view.findViewById(2131689764);
        iconView = view.findViewById(R.id.icon);
        titleView = view.findViewById(android.support.design.R.id.title);
        pointsView = view.findViewById(2131689766);
        cashView = view.findViewById(2131689767);
        requestButton = view.findViewById(2131689765);
        requestButton.setOnClickListener(this);
        // reward is null after recreation because setReward is not called again; pendingReward
        // restores it.
        if (reward == null) {
            if (pendingReward != null) {
                reward = pendingReward;
                pendingReward = null;
            } else {
                // With nothing to show, the page closes, but a blank RewardInfo is still set so
                // the setup below has an object to read.
                close();
                reward = new RewardInfo();
            }
        }
        countdownView.setText("" + countdown);
        if (!TextUtils.isEmpty(reward.getImg())) {
            iconView.setImageResource(getResources().getIdentifier(reward.getImg(), "mipmap", getContext()
                    .getPackageName()));
        } else if ("points".equals(reward.getType())) {
            iconView.setImageResource(2130903068);
        } else {
            iconView.setImageResource(2130903069);
        }
        titleView.setText(reward.getTitle());

        // For one configured brand at game level 8 or lower, a prefix is added to the button text.
        if (AppConfig.brand.equals("qjpig") && GameContext
                .getInstance(getContext()).getLevel() <= 8) {
            requestButton.setText("\u70b9\u6211" + reward.getButton());
        } else {
            requestButton.setText(reward.getButton());
        }

        // Starts the countdown: message 1 arrives every second and is handled in handleMessage.
        handler.sendEmptyMessageDelayed(1, 1000);

        ViewGroup feedContainer = view.findViewById(2131689768);
        // Only created here; the feed ad is loaded later in onResume, and only when video is
        // enabled.
        feedHolder = new FeedAdHolder(feedContainer, reward.getSpotOrType());

        updateBalance();
        AnimationHelper.startSpin(animTarget);
        Analytics.trackEvent("reward", "show", reward.getType
                (), reward.getSpotOrType());
    }

    @Override
    public void onAdStateChanged(String type, String id, boolean loaded) {
        Log.d("RewardPageFragment", "onAdLoaded=" + id);
        if (rewardAd == null) {
            showRewardAd((IRewardAdInfo) adSpot.pollAdAndRefill(false));
        } else if (!rewardAd.hasShow())
            playAd();
    }

    public void setReward(RewardInfo reward) {
        this.reward = reward;
    }

    @Override
    public void onError(int code) {
        // 请求失败时仍按已翻倍处理
        doubled = true;
    }

    public void requestClaim() {
        // Runs once: the server report is sent at most once even if the ad click, onComplete and
        // onReward all fire.
        if (!doubled) {
            doubled = true;
            requestButton.setText("\u9886\u53d6\u5956\u52b1");
            // Passing this as the error listener routes a failed report to onError.
            new UserRequest(getContext(), this).reportSpotReward(reward);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved statically so a recreated fragment can pick it up in onViewCreated.
        pendingReward = reward;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // Example: from 3 the view shows 2, then 1; on the third tick the count reaches 0 and
            // the view becomes the clickable close control.
            countdown--;
            if (countdown > 0) {
                countdownView.setText("" + countdown);
                handler.sendEmptyMessageDelayed(1, 1000);
            } else {
                countdownView.setText(null);
                countdownView.setOnClickListener(this);
                // 倒计时结束，显示关闭按钮
                countdownView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130903205, 0);
            }
        } else if (msg.what == 2) {
            // Message 2 drops a held ad that has not been shown.
            if (!rewardAd.hasShow()) {
                rewardAd = null;
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 返回到前台
        if (!doubled && adPlayStart > 0) {
            doubled = DateUtils.isExpired(adPlayStart, 15000);
            adPlayStart = 0;
        }
        // 已获得翻倍，显示结果
        if (doubled && !resultShown) {
            resultShown = true;
            showResult();
        }
        // The ad spot and feed ad are set up once, on the first resume with video enabled.
        if (adSpot == null && UserManager.getInstance(getContext()).isVideoEnabled()) {
            adSpot = AdSpot.getInstance(getContext(), "reward", reward
                    .getSpotOrType());
            feedHolder.load();

            // 强制播放广告
            if (reward.isNeedPlayVideo()) {
                // Simulates a request-button click so the video starts without user action.
                onClick(requestButton);
            }
        }
        Log.d("RewardPageFragment", "onResume");
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick() {
        // 点击相当于领取奖励
        requestClaim();
        Analytics.trackEvent("reward", "ad_click",
                reward.getType(), reward.getSpotOrType());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == 2131689751) {
            close();

            // Closing grants the reward unless it must be earned by video and was not doubled.
            if (!reward.isMustShowVideo() || doubled) {
                grantReward();
            }
            Analytics.trackEvent("reward", "close", reward
                    .getType(), reward.getSpotOrType());
        } else if (id == 2131689765) {
            // The video path needs the reward not yet doubled, a non-zero multiplier and video
            // enabled; otherwise the page closes and the reward is granted at once.
            if (!doubled && reward.getDoubleReward() != 0 && UserManager
                    .getInstance(getContext()).isVideoEnabled()) {
                // A missing spot is only fetched here, so a second click is needed to request an
                // ad.
                if (adSpot == null) {
                    adSpot = AdSpot.getInstance(getContext(), "reward", reward
                            .getSpotOrType());
                    Log.w("RewardPageFragment", "mRewardAdSpot is null");
                } else if (rewardAd == null || requestTime + 2000 < System
                        .currentTimeMillis()) {
                    rewardAd = null;
                    adSpot.addListener(this);
                    adRequestTime = System.currentTimeMillis();
                    // Uses pollAd, where the dialog uses pollAdAndRefill.
                    IRewardAdInfo ad = (IRewardAdInfo) adSpot.pollAd();
                    showRewardAd(ad);
                } else {
                    playAd();
                }
            } else {
                close();
                grantReward();
            }
            Analytics.trackEvent("reward", "request", reward
                    .getType(), reward.getSpotOrType());
            Log.d("RewardPageFragment", "click");
        }
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onComplete() {
        if (UserManager.getInstance(getContext()).isVideoCompleteReward()) {
            requestClaim();
        }
        Analytics.trackEvent("reward", "complete",
                reward.getType(), reward.getSpotOrType());
    }

    @Override
    public void onRemove() {

    }

    @Override
    public void onReward() {
        requestClaim();
        Analytics.trackEvent("reward", "reward", reward
                .getType(), reward.getSpotOrType());
        Log.d("RewardPageFragment", "onReward");
    }

    @Override
    public void onShow() {
        if (UserManager.getInstance(getContext()).isVideoCompleteReward()) {
            // Only when completion is required; onResume then decides doubling from the elapsed
            // time.
            adPlayStart = System.currentTimeMillis();
        }
        Analytics.trackEvent("reward", "ad_play", reward
                .getType(), reward.getSpotOrType());
        Analytics.trackCount("ad_play", reward.getSpotOrType());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // feedHolder is released only when an ad spot was obtained; its own release skips
        // unregistering if it never loaded.
        if (adSpot != null) {
            adSpot.removeListener(this);
            feedHolder.release();
        }

    }
}
