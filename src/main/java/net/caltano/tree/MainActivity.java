/*
 * Hosts the app's main screen. Deep-link URIs arrive through `handleUri`; web links open an in-app
 * page, and `handleTarget` maps the `target` query value to fragments, third-party logins and
 * account actions. As OpenIdCallback it turns QQ, WeChat and Alipay results into a server login. A
 * Handler schedules the offline-reward dialog and the offline flag through two message codes.
 * Touch counts are loaded from UserManager in `onCreate` and saved back in `onDestroy`.
 */
package net.caltano.tree;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import net.caltano.ads.conf.AdsContext;
import net.caltano.check.screen.ScreenCheckManager;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.AppConfig;
import net.caltano.conf.DeepLinkPlug;
import net.caltano.conf.UnitUtils;
import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.alert.RewardInfo;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.update.UpdateManager;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.json.ObjectFactory;
import net.caltano.openid.AliPayLogin;
import net.caltano.openid.OpenIdCallback;
import net.caltano.openid.QqLogin;
import net.caltano.openid.WxLogin;
import net.caltano.stats.Analytics;
import net.caltano.tree.exchange.ExchangeRecordFragment;
import net.caltano.tree.exchange.WithdrawFragment;
import net.caltano.tree.history.HistoryFragment;
import net.caltano.tree.ads.InstallMonitor;
import net.caltano.tree.loading.LoadingFragment;
import net.caltano.tree.reward.RewardDialogFragment;
import net.caltano.tree.reward.RewardHelper;
import net.caltano.tree.reward.RewardPageFragment;
import net.caltano.tree.shop.ShopFragment;
import net.caltano.tree.task.TaskFragment;
import net.caltano.tree.timer.WorkFragment;
import net.caltano.tree.user.AboutFragment;
import net.caltano.tree.user.LoginFragment;
import net.caltano.tree.user.PhoneLoginFragment;
import net.caltano.tree.user.UserCenterFragment;
import net.caltano.ui.BaseActivity;
import net.caltano.ui.UrlFragment;
import net.caltano.util.DensityUtils;
import net.caltano.util.IntentUtils;

public class MainActivity extends BaseActivity implements Handler.Callback, OpenIdCallback {

    /**
     * Bound to this activity as its callback, which handles MSG_SET_OFFLINE and MSG_SHOW_OFFLINE.
     */
    private Handler handler;

    /**
     * Created once in `onCreate`. It is added at startup for logged-in users and again by `start`.
     */
    private MainFragment homeFragment;

    private UserManager userManager;
    private GameContext gameContext;
    private UpdateManager updateManager;
    private ObjectFactory jsonHelper;

    private int touchDownCount, touchUpCount;
    /**
     * The first `checkSplash` shows the splash or loading screen and sets this flag. Every later
     * call schedules the offline-reward check instead.
     */
    private boolean splashShown;

    /**
     * Does nothing when no MainActivity is current.
     */
    public static void showReward(RewardInfo info) {
        if (MainActivity.current != null) {
            RewardPageFragment fragment = new RewardPageFragment();
            fragment.setReward(info);
            BaseActivity.replaceFragment(fragment);
        }
    }

    public static MainActivity currentMainActivity() {
        return (MainActivity) currentActivity();
    }

    /**
     * Clears user info, stored user data, game state and ad state, then closes the activity.
     */
    private void logout() {
        userManager.setUserInfo(null);
        userManager.clear();
        gameContext.clear();
        AdsContext.getInstance(this).clear();
        this.finish();
    }

    /**
     * Returns true when the permission is missing, the opposite of what the name suggests. In that
     * case it shows a non-cancelable dialog whose button deep-links to the
     * `request_storage_permission` target. The "update" case runs only on false.
     */
    private boolean checkStoragePermission() {
        // 检测是否有写的权限
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = permission == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            DialogInfo dialogInfo = new DialogInfo();
            dialogInfo.setTitle("温馨提示");
            dialogInfo.setMessage("升级需要读写SD卡的权限");
            dialogInfo.setPosLabel("立即设置");
            dialogInfo.setCancelable(false);
            dialogInfo.setPosIntent("gytree://action?target=request_storage_permission");
            showDialog(dialogInfo);
        }
        return !granted;
    }

    private void requestStoragePermission() {
        // Request code 1000; no permission-result handler is defined in this class.
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
    }

    private void checkSplash() {
        if (!splashShown) {
            splashShown = true;
            // The splash ad is only for logged-in users with video enabled. Everyone else gets the
            // loading fragment.
            if (userManager.isVideoEnabled() && userManager.isLoggedIn()) {
                IntentUtils.startActivityOfClass(this, SplashActivity.class);
            } else {
                replaceFragment(new LoadingFragment());
            }
        } else {
            // After the first call, the offline reward is shown 100 ms later.
            handler.sendEmptyMessageDelayed(MSG_SHOW_OFFLINE, 100);
        }
    }

    @Override
    protected void handleUri(Uri uri, String from) {
        String scheme = uri.getScheme();
        // http and https links open in an in-app web view. Any other scheme is routed by its
        // `target` parameter.
        switch (scheme) {
            case "http":
            case "https":
                pushFragment(UrlFragment.newInstance(uri.toString()));
                break;
            default:
                handleTarget(uri, from);
                break;
        }
    }

    @Override
    public void onLoginResult(String platform, String openId, String accessToken) {
        // A result with both values null is a failure. The toast says binding failed if the user
        // is already logged in, and login failed otherwise. A single non-null value is enough to
        // log in: Alipay and WeChat send only the code, in the token slot.
        if (openId == null && accessToken == null) {
            if (userManager.isLoggedIn()) {
                showToast("绑定失败");
            } else {
                showToast("登录失败");
            }
        } else {
            UserRequest request = new UserRequest(this);
            request.loginByOpenId(platform, openId, accessToken);
        }
    }

    @Override
    protected void showInfoDialog(DialogInfo dialogInfo) {
        // Dialogs that offer video or carry an image use the reward dialog fragment. The withdraw
        // image is dropped silently when money features are off. For example, image
        // "i_withdraw_large" with money disabled shows nothing.
        if (dialogInfo.isSupportVideo() || !TextUtils.isEmpty(dialogInfo.getImage())) {
            if (userManager.isMoneyEnabled() || !"i_withdraw_large".equals(dialogInfo.getImage())) {
                replaceFragment(RewardDialogFragment.newInstance(dialogInfo));
            }
        } else {
            super.showInfoDialog(dialogInfo);
        }

    }

    @Override
    protected void handleReward(RewardInfo rewardInfo, String from) {
        // Only rewards that come from "task" are shown; every other source is ignored.
        switch (from) {
            case "task":
                RewardHelper.showReward(rewardInfo);
                break;
            default:
                break;
        }
    }

    private void handleTarget(Uri uri, String from) {
        // URIs without a `target` are ignored.
        String target = uri.getQueryParameter("target");
        if (target == null) {
            return;
        }
        switch (target) {
            //登录
            case "start":
                start();
                break;
            case "phone":
                replaceFragment(new PhoneLoginFragment());
                break;
            case "wechat":
                // `init` is a no-op after the first call. The result comes back through
                // WXEntryActivity and `onLoginResult`.
                WxLogin.init(this, AppConfig.wechatAppId).login(this);
                break;
            case "alipay":
                AliPayLogin.getInstance().login(this, this);
                break;
            case "qq":
                // The QQ result arrives through `onActivityResult`.
                QqLogin.getInstance(this, AppConfig.qqAppId).login(this, this);
                break;
            case "reward": {
                RewardInfo rewardInfo = new RewardInfo();
                // `jsonHelper` fills the RewardInfo from this URI before it is shown.
                jsonHelper.fillFromUri(uri, rewardInfo);
                showReward(rewardInfo);
            }
            break;
            case "withdraw":
                showFragment(new WithdrawFragment());
                break;
            case "history":
                showFragment(new ExchangeRecordFragment());
                break;
            case "points":
                showFragment(new HistoryFragment());
                break;
            case "user_agreement":
                pushFragment(UrlFragment.newInstance(ApiEndpoints.URL_USER_AGREEMENT));
                break;
            case "help":
                pushFragment(UrlFragment.newInstance(ApiEndpoints.URL_HELP));
                break;
            case "privacy":
                pushFragment(UrlFragment.newInstance(ApiEndpoints.URL_PRIVACY));
                break;
            case "qq_group":
                DeepLinkHandler.handleLinkDefault(this, userManager.getQqGroupUrl());
                break;
            case "feedback":
            case "contact":
                pushFragment(UrlFragment.newInstance(ApiEndpoints.URL_CONTACT));
                break;
            case "update":
                // The update report runs only when storage permission is already granted.
                // Otherwise the permission dialog appears.
                if (!checkStoragePermission()) {
                    updateManager.reportGameState();
                }
                break;
            case "cancellation":
                updateManager.reportScreenState();
                // The server cancellation request is sent before local state is cleared and the
                // activity closes.
                new UserRequest(this).cancelAccount();
                logout();
                break;
            case "sign_out":
                updateManager.reportScreenState();
                logout();
                break;
            case "request_storage_permission":
                requestStoragePermission();
                break;
            case "back":
                onBackPressed();
                break;
            case "about":
                showFragment(new AboutFragment());
                break;
            case "user":
                if (userManager.isMoneyEnabled()) {
                    showFragment(new UserCenterFragment());
                } else {
                    // Without money features, the "user" target redirects to the "about" action.
                    DeepLinkHandler.launchAction(this, "about");
                }
                break;
            case "work":
                addFragment(new WorkFragment());
                break;
            case "accelerate_points":
                new UserRequest(this).sendRequest(ApiEndpoints.URL_ACCELERATE_POINTS);
                break;
            case "accelerate": {
                // `time` is in seconds and defaults to 60. For example, "time=30" gives 30000 ms.
                // The `1000L` keeps the multiplication in long, and a non-numeric value throws
                // NumberFormatException.
                int time = 60;
                if (uri.getQueryParameter("time") != null) {
                    time = Integer.parseInt(uri.getQueryParameter("time"));
                }
                gameContext.startAccelerate(time * 1000L);
                gameContext.claimAccelerateReward();
            }
            break;
            case "task":
                replaceFragment(new TaskFragment());
                break;
            // These targets are accepted and do nothing.
            case "task_game":
                break;
            case "slot":
                break;
            case "store":
                replaceFragment(new ShopFragment());
                break;
            case "jigsaw":
                break;
            case "check_offline":
                handler.sendEmptyMessageDelayed(MSG_SHOW_OFFLINE, 100);
                break;
            case "install": {
                String pkg = uri.getQueryParameter("pkg");
                // The market URI is looked up by package in the install-ad map, so an unknown
                // package yields null.
                String marketUri = AdsContext.getInstance(this).getInstallAdPkgs().get(pkg);
                IntentUtils.installOrOpenMarket(this, pkg, marketUri);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any setup failure is reported to analytics. Ad loading below still runs either way.
        try {
            DeepLinkPlug.init();
            handler = new Handler(this);

            DensityUtils.init(this);

            setContentView(net.caltano.base.R.layout.activity_main);
            jsonHelper = new ObjectFactory(this);

            homeFragment = new MainFragment();
            userManager = UserManager.getInstance(this);
            gameContext = GameContext.getInstance(this);
            updateManager = new UpdateManager(this);
            if (userManager.isLoggedIn()) {
                addSupportFragment(homeFragment);
                updateManager.reportEventState();
            } else {
                addSupportFragment(new LoginFragment());
            }
            // Counts continue from the saved values rather than restarting at zero.
            touchDownCount = userManager.getEventDown();
            touchUpCount = userManager.getEventMove();

            InstallMonitor.getInstance(this);
        } catch (Exception ex) {
            Analytics.reportError(ex);
        }

        AdsContext.getInstance(this).load();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to ScreenCheckManager first. Any action other than DOWN (move, up,
        // cancel) counts into `touchUpCount`, which is saved as the "move" count.
        ScreenCheckManager.getInstance(this).onTouch(null ,ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownCount++;
        } else {
            touchUpCount++;
        }
        // A touch that finds the game offline immediately offers the offline reward.
        if (gameContext.checkOffline()) {
            scheduleOfflineCheck();
        }
        return super.dispatchTouchEvent(ev);
    }

    private static final int MSG_SET_OFFLINE = 1;
    private static final int MSG_SHOW_OFFLINE = 2;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_OFFLINE: {
                gameContext.setOffline(true);
            }
            break;
            case MSG_SHOW_OFFLINE: {
                showOfflineReward();
            }
            break;
        }
        return false;
    }

    /**
     * Only logged-in users proceed. The update check runs when `getTimeUpdate()` is zero or less,
     * and a failed event report is only logged. The home fragment is then added and the splash
     * check runs.
     */
    public void start() {
        if (userManager.isLoggedIn()) {
            if (userManager.getTimeUpdate() <= 0) {
                updateManager.checkUpdate();
            }
            try {
                updateManager.reportEventState();
            } catch (Exception ex) {
                Log.e("MainActivity", ex.getMessage(), ex);
            }
            addSupportFragment(homeFragment);
            checkSplash();
        }

        Log.d("MainActivity", "start");

    }

    /**
     * Shows the reward now, then posts MSG_SET_OFFLINE 1 ms later. Because `showOfflineReward`
     * removes pending MSG_SET_OFFLINE messages, a later call cancels that flag update.
     */
    public void scheduleOfflineCheck() {
        showOfflineReward();
        handler.sendEmptyMessageDelayed(MSG_SET_OFFLINE, 1);
    }

    /**
     * Synchronized. The dialog appears only for logged-in users with video enabled, while offline,
     * and below the daily cap. Score is income rate × offline seconds: 2.5 × 120 gives 300. With a
     * cap of 5 and 2 rewards already used, the tips show 3 remaining. The offline flag is always
     * reset to false at the end.
     */
    public synchronized void showOfflineReward() {
        handler.removeMessages(MSG_SET_OFFLINE);
        if (userManager.isLoggedIn() && userManager.isVideoEnabled()) {
            if (gameContext.checkOffline()) {
                if (gameContext.getOfflineReward() < userManager.getMaxOfflineReward()) {
                    double score = gameContext.getIncomeRate() * gameContext.getOfflineSeconds();
                    DialogInfo dialogInfo = new DialogInfo();
                    dialogInfo.setTitle("您有一份" + "离线收益");
                    dialogInfo.setMessage("+" + UnitUtils.formatCount(score) + AppConfig.luckName);
                    dialogInfo.setPosLabel("看视频" + AppConfig.luckName + " X3");
                    dialogInfo.setScore(score);
                    dialogInfo.setBonusTimes(3);
                    dialogInfo.setTips("剩余观看次数：" + (userManager.getMaxOfflineReward() - gameContext.getOfflineReward()));
                    dialogInfo.setSupportVideo(true);
                    dialogInfo.setImage("i_score_large");
                    dialogInfo.setFrom("offline");
                    showDialog(dialogInfo);
                }
            }
        }
        gameContext.setOffline(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the QQ SDK first, whatever the request code.
        QqLogin.getInstance(this, AppConfig.qqAppId).handleIntent(data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On destroy the game is marked offline and the touch counts are saved. Pending messages
        // are removed so they do not run after the activity is gone.
        updateManager.reportScreenState();
        gameContext.setOffline(true);
        userManager.setEventDown(touchDownCount);
        userManager.setEventMove(touchUpCount);
        handler.removeMessages(MSG_SET_OFFLINE);
        handler.removeMessages(MSG_SHOW_OFFLINE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry a data URI are dispatched, tagged as coming from "intent".
        if (intent != null && intent.getData() != null) {
            DeepLinkHandler.handleUri(this, intent.getData(), "intent");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen shows the offline reward and schedules the offline flag.
        scheduleOfflineCheck();
        Analytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // On the first resume this shows the splash or loading screen. Later resumes schedule
            // the offline-reward dialog.
            checkSplash();
        } catch (Exception ex) {
            Analytics.reportError(ex);
        }
        Analytics.onResume(this);
        InstallMonitor.getInstance(this).reportPendingAd(this);
    }

}
