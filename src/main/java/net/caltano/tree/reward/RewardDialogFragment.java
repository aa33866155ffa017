/*
 * Dialog that shows a DialogInfo and grants its reward, which may first require watching a
 * rewarded video ad. The confirm button either starts the ad flow, when the info supports video
 * and the user has video enabled, or closes and follows the positive deep link. Ad callbacks set
 * canClaim. From then on any click and every onResume run claimReward, which closes the dialog,
 * follows the positive intent, adds the score times the bonus and reports the claim. The close and
 * negative controls grant only the base score. The AdSpot is fetched in onResume and listened to
 * while an ad is being requested.
 */
package net.caltano.tree.reward;

import android.os.Bundle;
import android.support.design.R;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wsadx.sdk.IRewardAdInfo;

import net.caltano.ads.conf.AdSpot;
import net.caltano.stats.Analytics;
import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.tree.MainActivity;
import net.caltano.ui.BaseFragment;

/**
 * 奖励对话框
 */
public class RewardDialogFragment extends BaseFragment
        implements View.OnClickListener, IRewardAdInfo.OnRewardListener, AdSpot.AdSpotCallback {

    // 奖励信息
    private DialogInfo info;
    private AdSpot adSpot;
    private IRewardAdInfo rewardAd;
    private GameContext gameContext;
    private TextView confirmButton;
    /**
     * Set to true by onShow, onReward, onComplete or an ad click, depending on UserManager
     * settings; nothing sets it back to false.
     */
    private boolean canClaim = false;
    /**
     * Time the current rewardAd was adopted; a confirm click within 2000 ms of it replays that ad
     * instead of polling a new one.
     */
    private long requestTime;

    public static RewardDialogFragment newInstance(DialogInfo info) {
        RewardDialogFragment fragment = new RewardDialogFragment();
        fragment.setInfo(info);
        return fragment;
    }

    /**
     * 领取奖励
     * 仅在获得领取资格后生效
     */
    private void claimReward() {
        // The guard makes this a no-op until the reward is earned, which is why onResume can call
        // it on every resume.
        if (canClaim) {
            close();
            String intent = info.getAvailablePosIntent(getContext());
            if (!TextUtils.isEmpty(intent)) {
                DeepLinkHandler.handleLinkDefault(getContext(), intent);
            }
            if (info.getScore() > 0) {
                // Example: score 50 with a bonus of 3 adds 150.
                gameContext.addScore(info.getScore() * info.getBonusTimes());
                MainActivity.showFragment(ParticleRewardFragment.newInstance("score"));
            }
            // Offline rewards also mark the offline reward as claimed in GameContext.
            if ("offline".equals(info.getFrom())) {
                gameContext.claimOfflineReward();
            }
            new UserRequest(getContext()).reportTypeSpot("score", info
                    .getFrom());
        }
    }

    /**
     * Non-empty text is parsed as HTML; empty or null text is set as is, which clears the view.
     */
    private TextView bindText(View view, int resId, String text) {
        TextView textView = view.findViewById(resId);
        if (!TextUtils.isEmpty(text)) {
            textView.setText(Html.fromHtml(text));
        } else {
            textView.setText(text);
        }
        return textView;
    }

    /**
     * Three cases. If an ad is already held, it is replayed, and a different unshown ad is handed
     * back to the spot through onAdLoaded. If no ad is held and a fresh unshown one arrives, it is
     * adopted and timed, and listening stops. Otherwise a waiting message shows and the listener
     * stays registered, so onAdStateChanged can retry.
     */
    private synchronized void showRewardAd(IRewardAdInfo ad) {
        if (rewardAd != null) {
            playAd();
            if (ad != null && !ad.hasShow() && rewardAd != ad) {
                adSpot.onAdLoaded(ad);
            }
        } else if (ad != null && !ad.hasShow()) {
            rewardAd = ad;
            requestTime = System.currentTimeMillis();
            adSpot.removeListener(this);
            playAd();
        } else {
            showMessage("\u6b63\u5728\u8bf7\u6c42\u89c6\u9891\u2026");
        }
    }

    /**
     * Used by the close and negative paths: adds the base score with no bonus multiplier.
     */
    private void grantPoints() {
        if (info.getScore() > 0) {
            gameContext.addScore(info.getScore());
            MainActivity.showFragment(ParticleRewardFragment.newInstance("score"));
        }
    }

    private void playAd() {
        // Does nothing once the ad has been shown, so repeated state changes do not replay it.
        if (rewardAd != null && !rewardAd.hasShow()) {
            rewardAd.setOnRewardListener(this);
            showMessage("\u6b63\u5728\u52a0\u8f7d\u89c6\u9891\u2026");
            try {
                rewardAd.show(confirmButton);
            } catch (Exception e) {
                Analytics.reportException(e);
                // If show throws, the exception is reported and one retry is posted to the
                // button's UI-thread queue.
                confirmButton.post(new Runnable() {
                    @Override
                    public void run() {
                        rewardAd.show(confirmButton);
                    }
                });
            }
        }
        Log.d("RewardDialogFragment", "show");
    }

    private void setInfo(DialogInfo info) {
        this.info = info;
    }

    @Override
    protected int getLayoutRes() {
        return 2130968626;
    }

    @Override
    public boolean handleBack() {
        // A non-cancelable dialog consumes the back key.
        return info.isCancelable() ? super.handleBack() : true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This control shares its id with the click branch that closes the dialog and grants the
        // base score.
        view.findViewById(2131689751).setOnClickListener(this);

        // 标题
        bindText(view, R.id.title, info.getTitle());
        // 说明文字
        if (!TextUtils.isEmpty(info.getMessage())) {
            bindText(view, 2131689746, info.getMessage())
                    .setVisibility(View.VISIBLE);
        }
        // 确定按钮
        confirmButton = bindText(view, 2131689749, info.getPosLabel());
        confirmButton.setOnClickListener(this);

        // 取消按钮
        TextView negButton = bindText(view, 2131689748, info.getNegLabel());
        if (!TextUtils.isEmpty(info.getNegLabel())) {
            negButton.setOnClickListener(this);
        } else {
            confirmButton.setBackgroundResource(2130903052);
            negButton.setVisibility(View.GONE);
        }
        // 提示信息
        if (!TextUtils.isEmpty(info.getTips())) {
            bindText(view, 2131689750, info.getTips())
                    .setVisibility(View.VISIBLE);
        }

        // 显示图片
        if (!TextUtils.isEmpty(info.getImage())) {
            // The image is looked up by name among mipmap resources; 0 means there is no such
            // resource, so the image view keeps its layout default.
            int iconId =
                    view.getResources().getIdentifier(info.getImage(), "mipmap", view.getContext()
                            .getPackageName());
            if (iconId != 0) {
                ((ImageView) view.findViewById(2131689735)).setImageResource(iconId);
            }
        }
        // gameContext is set only here, so claimReward and grantPoints rely on the view having
        // been created.
        gameContext = GameContext.getInstance(getContext());
    }

    @Override
    public void onAdStateChanged(String type, String id, boolean loaded) {
        // While no ad is held, each state change polls again; once one is held, it tries to play
        // it.
        if (rewardAd == null) {
            showRewardAd((IRewardAdInfo) adSpot.pollAdAndRefill(false));
        } else {
            playAd();
        }
    }

    public void enableClaim() {
        canClaim = true;
        confirmButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adSpot == null) {
            // Fetched once; later resumes reuse it.
            adSpot = AdSpot.getInstance(getContext(), "reward", "dialog");
        }
        // Covers the return from the ad: if a callback already set canClaim, the reward is claimed
        // as soon as the dialog resumes.
        claimReward();
    }

    @Override
    public void onClick() {
        // Clicking the ad counts as earning the reward.
        enableClaim();
        Analytics.trackEvent("reward", "ad_click", "dialog", info.getFrom());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Once claiming is allowed, every control in the dialog claims the full reward.
        if (canClaim) {
            claimReward();
        } else if (id == 2131689751) {
            // A non-cancelable dialog still follows the negative intent from this control.
            if (!info.isCancelable()) {
                DeepLinkHandler.handleLinkDefault(getContext(), info.getNegIntent());
            }
            close();
            grantPoints();
        } else if (id == 2131689748) {
            DeepLinkHandler.handleLinkDefault(getContext(), info.getNegIntent());
            close();
            grantPoints();
        } else if (id == 2131689749) {
            if (info.isSupportVideo() && UserManager.getInstance(getContext()).isVideoEnabled()
            ) {
                // Example: with the ad adopted at t, a click at t+1500 replays it; a click at
                // t+2500 drops it, resumes listening and polls a new ad.
                if (rewardAd == null || requestTime + 2000 < System
                        .currentTimeMillis()) {
                    rewardAd = null;
                    adSpot.addListener(this);
                    IRewardAdInfo ad = (IRewardAdInfo) adSpot.pollAdAndRefill
                            (true);
                    showRewardAd(ad);
                } else {
                    playAd();
                }
            } else {
                // Without video support, or with video disabled, confirm just closes and follows
                // the positive intent, and adds no score here.
                close();
                DeepLinkHandler.handleLinkDefault(getContext(), info.getAvailablePosIntent(getContext()));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adSpot != null) {
            // Unregisters so the spot stops calling back into a destroyed fragment.
            adSpot.removeListener(this);
        }
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onComplete() {
        // UserManager's isVideoCompleteReward flag decides whether completion or merely showing
        // the ad allows the claim.
        if (UserManager.getInstance(getContext()).isVideoCompleteReward()) {
            enableClaim();
        }
        Analytics.trackEvent("reward", "complete", "dialog", info.getFrom());
    }

    @Override
    public void onRemove() {

    }

    @Override
    public void onReward() {
        enableClaim();
        Analytics.trackEvent("reward", "reward", "dialog", info.getFrom());
        Log.d("RewardDialogFragment", "onReward");
    }

    @Override
    public void onShow() {
        // When completion is not required, starting the ad is enough to allow claiming.
        if (!UserManager.getInstance(getContext()).isVideoCompleteReward()) {
            canClaim = true;
        }
        Analytics.trackEvent("reward", "ad_play", "dialog", info.getFrom());
        Analytics.trackCount("ad_play", info.getFrom());
    }
}
