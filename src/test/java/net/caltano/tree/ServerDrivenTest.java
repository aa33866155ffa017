/*
 * Drives the launched activity through the test server inherited from BaseAppTest and checks what
 * the app does with each answer. A test queues a key with server.queue and then fires a
 * UserRequest or an UpdateManager check, so that key comes back in the answer. It then reads the
 * top page, the latest toast or dialog, the posted notifications or the stored settings. The
 * answer and update helpers put settle before and after that step, so no earlier request still in
 * flight picks up the queued key. Requests the app sends are checked by their count per path and
 * by the last parameters sent to a path.
 */
package net.caltano.tree;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import net.caltano.ads.conf.AdsContext;
import net.caltano.base.R;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.alert.RewardInfo;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.update.UpdateManager;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.json.ObjectFactory;
import net.caltano.openid.activity.WXEntryActivity;
import net.caltano.tree.exchange.ExchangeRecordFragment;
import net.caltano.tree.exchange.WithdrawFragment;
import net.caltano.tree.history.HistoryFragment;
import net.caltano.tree.reward.RewardDialogFragment;
import net.caltano.tree.reward.RewardPageFragment;
import net.caltano.tree.shop.ShopFragment;
import net.caltano.tree.task.TaskFragment;
import net.caltano.tree.timer.WorkFragment;
import net.caltano.tree.user.AboutFragment;
import net.caltano.tree.user.PhoneLoginFragment;
import net.caltano.tree.user.UserCenterFragment;
import net.caltano.ui.UrlFragment;
import net.caltano.util.IntentUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The server's answers, update reports, pushes, deep links and dialogs. */
public class ServerDrivenTest extends BaseAppTest {
    /**
     * A deep link that opens HistoryFragment; the dialog, update and ObjectFactory tests use it to
     * tell which link was followed.
     */
    private static final String POINTS = "gytree://action?target=points";

    @Test
    public void answerStoresUserAndFollowsCmdToastAndReward() throws Exception {
        // Launch alone, without login, so the box answer below arrives while no board exists yet.
        launch();
        // A box that comes before the board waits for it.
        answer("box", new JSONObject().put("type", "score").put("score", 700));
        debugLogin();
        android.view.ViewGroup board = (android.view.ViewGroup) find(R.id.pop_container);
        // The pop container gets exactly one child once the board is up, which is the queued box
        // that was held back until then.
        waitFor(() -> board.getChildCount() == 1);
        String uid = user().getUid();
        // server.user(uid) gives the server's record for this user; its points are overridden
        // before it is sent back.
        answer("user", server.user(uid).put("points", 12.5));
        assertEquals(12.5f, user().getPoints(), 0);
        // The label shows points times 10000, so 12.5 points reads as 125000.
        assertEquals("猪币: 125000", text(R.id.points));
        answer("toast", new JSONObject().put("msg", "你好"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // A cmd answer carries a deep link, and the app follows it at once.
        answer("cmd", "gytree://action?target=withdraw");
        assertTrue(top() instanceof WithdrawFragment);
        answer("reward", new JSONObject().put("type", "score").put("score", 500).put("title", "奖励"));
        assertTrue(top() instanceof RewardPageFragment);
    }

    @Test
    public void dialogButtonsAndCancelFollowTheirLinks() throws Exception {
        login();
        // The first entry in links names an app that is not installed, and onOk points at the
        // store.
        answer("dialog", new JSONObject().put("title", "T").put("msg", "M").put("ok", "去").put("cancel", "不")
                .put("links", new JSONArray().put("market://details?id=no.such.app").put(POINTS))
                .put("onOk", "gytree://action?target=store").put("onCancel", "gytree://action?target=about"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("M", text(dialog, R.id.message));
        dialog.findViewById(R.id.yes).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The points page opens rather than the store: the first usable entry of links wins over
        // onOk.
        assertTrue(top() instanceof HistoryFragment);
        answer("dialog", new JSONObject().put("msg", "M2").put("onCancel", "gytree://action?target=about"));
        // Cancelling, not a button, is what runs onCancel here.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(top() instanceof AboutFragment);
        // With video set and a score, the answer opens a RewardDialogFragment page instead of a
        // plain dialog.
        answer("dialog", new JSONObject().put("msg", "看视频").put("video", true).put("score", 100));
        assertTrue(top() instanceof RewardDialogFragment);
    }

    @Test
    public void gameSavedAtSignOutComesBackAtNextLogin() throws Exception {
        launch();
        loginByPhone("13700000001");
        GameContext game = GameContext.getInstance(activity);
        // Level 2 plus three purchases gives state that a fresh start would not have, so the
        // restore below can be told apart from a new game.
        game.setLevel(2);
        game.purchase(1);
        game.purchase(2);
        game.purchase(2);
        String houses = game.serializeHouses(), stores = game.serializeStores();
        // Counted before sign-out, so the wait below sees the screen report that the sign-out
        // itself sends.
        int reports = server.requests("/report/screen");
        link("sign_out");
        assertTrue(activity.isFinishing());
        assertFalse(UserManager.getInstance(activity).isLoggedIn());
        waitFor(() -> server.requests("/report/screen") > reports);
        // The pigs pay at random moments, so the score compared is the one the sign-out sent.
        double score = Double.parseDouble(param("/report/screen", "game_score"));
        controller.pause().stop().destroy();
        // After sign-out the local game is back at level 1. Level 2 can then only come from the
        // state saved at sign-out.
        assertEquals(1, GameContext.getInstance(activity).getLevel());

        launch();
        double[] paid = {0};
        // Every delta reported after this point is summed, so payouts made after the restore can
        // be taken off the score.
        GameContext.getInstance(activity).addScoreListener((total, delta) -> paid[0] += delta);
        loginByPhone("13700000001");
        game = GameContext.getInstance(activity);
        assertEquals(2, game.getLevel());
        // Payouts after the restore are taken off; the restore itself comes with delta 0.
        assertEquals(score, game.getScore() - paid[0], 0.01);
        assertEquals(houses, game.serializeHouses());
        assertEquals(stores, game.serializeStores());
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void dataFillsWaitingPageAndErrorReachesIt() throws Exception {
        login();
        // Spends 0.1 of the points that debug login starts with, so the history list has an entry
        // to show.
        new UserRequest(activity).buyRole(1, 0.1f);
        waitFor(() -> user().getPoints() < 0.3f);
        link("points");
        HistoryFragment page = (HistoryFragment) top();
        // The history page opens before its data arrives; the wait proves the late answer still
        // fills the list.
        waitFor(() -> ((RecyclerView) page.getView().findViewById(R.id.list)).getAdapter().getItemCount() > 0);

        List<Integer> errors = new ArrayList<>();
        // The queued error code comes back in the config answer and reaches the callback given to
        // UserRequest.
        server.queue("error", 7);
        new UserRequest(activity, errors::add).requestConfig();
        waitFor(() -> errors.size() == 1);
        // Port 1 on localhost refuses the connection, and that failure reaches the callback as -1.
        new UserRequest(activity, errors::add).sendRequest("http://127.0.0.1:1/none");
        waitFor(() -> errors.size() == 2);
        assertEquals("[7, -1]", errors.toString());
    }

    @Test
    public void updateCheckedAtLoginAndStartAndReportsSent() throws Exception {
        launch();
        // Lets the update check sent at start finish; that check is what sets the update time
        // checked below.
        settle();
        assertTrue(UserManager.getInstance(activity).getTimeUpdate() > 0);
        // Zeroed before login, so the uid check below must come from a request sent after login.
        UserManager.getInstance(activity).setTimeUpdate(0);
        debugLogin();
        String uid = user().getUid();
        waitFor(() -> uid.equals(param("/update", "uid")) && uid.equals(param("/report/event", "uid")));

        // Without storage permission, the update link first shows a dialog that asks for it, and
        // yes requests the permission.
        link("update");
        assertEquals("升级需要读写SD卡的权限", text(ShadowDialog.getLatestDialog(), R.id.message));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        idle();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same link goes ahead and sends a game report that
        // carries the current level.
        link("update");
        waitFor(() -> uid.equals(param("/report/game", "uid")));
        assertEquals("" + GameContext.getInstance(activity).getLevel(), param("/report/game", "game_level"));
        int screens = server.requests("/report/screen");
        link("cancellation");
        assertTrue(activity.isFinishing());
        // Cancellation deletes the user on the server and sends a screen report that still carries
        // the old uid.
        waitFor(() -> server.user(uid) == null && server.requests("/report/screen") > screens);
        assertEquals(uid, param("/report/screen", "uid"));
        int reports = server.requests("/report/screen");
        controller.pause().stop().destroy();
        // The activity is already destroyed here, and the wait below expects one more screen
        // report from that destroy.
        controller = null;
        waitFor(() -> server.requests("/report/screen") > reports);
    }

    @Test
    public void updateAnswerShowsDialogToastAndAppliesSettingsAndFile() throws Exception {
        login();
        update("toast", "有新版本");
        assertEquals("有新版本", ShadowToast.getTextOfLatestToast());
        update("dialog", new JSONObject().put("msg", "升级").put("ok", "好").put("onOk", POINTS));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        idle();
        assertTrue(top() instanceof HistoryFragment);
        update("settings", new JSONObject().put("money_enable", false).put("ad_enabled", true)
                .put("max_offline_reard", 9).put("ad_splash", "baidu"));
        assertFalse(UserManager.getInstance(activity).isMoneyEnabled());
        assertEquals(9, UserManager.getInstance(activity).getMaxOfflineReward());
        assertTrue(AdsContext.getInstance(activity).isAdEnabled());
        // The ad_splash setting becomes the first id that AdsContext lists for splash.
        assertEquals("baidu", AdsContext.getInstance(activity).getIdArray("splash", "")[0]);
        link("user");
        // The user target opens AboutFragment here, not UserCenterFragment, once the settings
        // above have turned money off.
        assertTrue(top() instanceof AboutFragment);
        int files = server.requests("/page/app.apk");
        // A file answer makes the app fetch that url, which shows up as one more request for the
        // apk path.
        update("file", new JSONObject().put("url", ApiEndpoints.BASE + "/page/app.apk"));
        waitFor(() -> server.requests("/page/app.apk") > files);
    }

    @Test
    public void pushShowsNotificationThatOpensItsIntent() throws Exception {
        login();
        // Pushes whose intents differ in extras alone each keep their own.
        String withdraw = "gytree://action?target=withdraw#Intent;S.push=";
        // Both intents use the intent URI form, where S.push= sets a string extra named push that
        // ends at end.
        update("push", new JSONArray().put(new JSONObject().put("id", 8).put("intent", withdraw + "8;end"))
                .put(new JSONObject().put("id", 9).put("intent", withdraw + "9;end")));
        assertEquals("8", shadowOf(shadowOf(notifications()).getNotification(8).contentIntent).getSavedIntent().getStringExtra("push"));
        assertEquals("9", shadowOf(shadowOf(notifications()).getNotification(9).contentIntent).getSavedIntent().getStringExtra("push"));
        update("push", new JSONObject().put("id", 7).put("title", "通知").put("text", "去提现")
                .put("intent", "gytree://action?target=withdraw"));
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("通知", shadowOf(notification).getContentTitle());
        notification.contentIntent.send();
        idle();
        assertTrue(top() instanceof WithdrawFragment);
        // Cancelling clears the shade only; id 7 was shown already, so the app posts nothing when
        // the same id comes again.
        notifications().cancelAll();
        update("push", new JSONObject().put("id", 7).put("title", "又一次").put("intent", POINTS));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void everyTargetOpensItsPageFromLinkAndFromOtherActivity() throws Exception {
        login();
        // Each row pairs a deep-link target with the page class it must open. The reward target
        // carries its own type and score in the query.
        Object[][] targets = {{"phone", PhoneLoginFragment.class}, {"withdraw", WithdrawFragment.class},
                {"history", ExchangeRecordFragment.class}, {"points", HistoryFragment.class},
                {"about", AboutFragment.class}, {"user", UserCenterFragment.class}, {"work", WorkFragment.class},
                {"task", TaskFragment.class}, {"store", ShopFragment.class}, {"help", UrlFragment.class},
                {"reward&type=score&score=300", RewardPageFragment.class}};
        // A second activity, so launchAction is tested from outside MainActivity as well as from
        // within.
        Context splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        for (Object[] target : targets) {
            link((String) target[0]);
            assertEquals(target[1], top().getClass());
            // Back closes the page so the same target can open it again through launchAction.
            activity.onBackPressed();
            DeepLinkHandler.launchAction(splash, (String) target[0]);
            idle();
            assertEquals(target[1], top().getClass());
        }
        DeepLinkHandler.handleLinkDefault(activity, ApiEndpoints.URL_HELP);
        idle();
        // A plain http link opens UrlFragment with the link in its url argument.
        assertEquals(ApiEndpoints.URL_HELP, top().getArguments().getString("url"));
        link("back");
        assertFalse(top() instanceof UrlFragment);
        DeepLinkHandler.handleAction(activity, "qq_group");
        // qq_group starts an activity whose data uses the mqqopensdkapi scheme.
        assertEquals("mqqopensdkapi", started().getData().getScheme());
        // The time is stored in seconds, one hour in the past, so check_offline finds an hour of
        // offline time to reward.
        GameContext.getInstance(activity).put("time_offline", (int) (System.currentTimeMillis() / 1000) - 3600);
        DeepLinkHandler.launchAction(splash, "check_offline");
        idle();
        // The offline reward page shows only after a short delay, hence the 200 ms advance.
        advance(200);
        assertTrue(top() instanceof RewardDialogFragment);
        // A link with no target and the system/clean link are both handled in place; only the
        // clean shows a toast.
        DeepLinkHandler.handleUri(activity, "gytree://action");
        DeepLinkHandler.handleUri(activity, "gytree://system/clean");
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accelerateWithAndWithoutTime() throws Exception {
        login();
        List<Integer> countdowns = new ArrayList<>();
        GameContext game = GameContext.getInstance(activity);
        game.addAccelerateListener(countdowns::add);
        link("accelerate");
        // The plain accelerate link sets a refresh interval of 1 without asking the server.
        assertEquals(1, game.getRefreshInterval());
        int asked = server.requests("/accelerate");
        link("accelerate_points");
        waitFor(() -> server.requests("/accelerate") > asked);
        settle();
        assertEquals(1, game.getRefreshInterval());
        // The first countdown reported is at most 60 and above 55, and the last is above 115. The
        // points variant makes the run longer.
        assertTrue(countdowns.get(0) <= 60 && countdowns.get(0) > 55);
        assertTrue(countdowns.get(countdowns.size() - 1) > 115);
    }

    @Test
    public void installOpensRecordedAdOrItsMarketPage() throws Exception {
        login();
        IntentUtils.openUrl(activity, "market://details?id=com.example.ad");
        // Takes the started market intent off the queue, so the next started() sees only what
        // install starts.
        started();
        DeepLinkHandler.handleAction(activity, "install&pkg=com.example.ad");
        // For a package that was opened before, install starts that same recorded link.
        assertEquals("market://details?id=com.example.ad", started().getDataString());
        DeepLinkHandler.handleAction(activity, "install&pkg=com.example.other");
        // For an unknown package, it builds a market details link from the pkg value.
        assertEquals("market://details?id=com.example.other", started().getDataString());
    }

    @Test
    public void wechatAnswerBindsTheAccount() throws Exception {
        login();
        DeepLinkHandler.handleAction(activity, "wechat");
        Intent intent = started();
        assertEquals("net.caltano.tree.wxapi.WXEntryActivity", intent.getComponent().getClassName());
        // The login callback activity finishes as soon as it is set up, and it hands the token on
        // to the bind request.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
        waitFor(() -> user().getWechatName() != null);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // The token extra on the started intent is what reaches /user/bind.
        assertEquals(intent.getStringExtra("_wxapi_sendauth_resp_token"), server.lastParams("/user/bind").get("token"));
        link("qq");
        // The qq link uses the same bind path with type qq.
        waitFor(() -> "qq".equals(server.lastParams("/user/bind").get("type")));
        link("alipay");
        waitFor(() -> user().getAlipayName() != null);
    }

    @Test
    public void objectFactoryFillsNestedObjectsAndArraysAndLinksFallBack() throws Exception {
        launch();
        RewardInfo reward = new RewardInfo();
        // Single quotes are accepted by org.json. The nested task object is filled into its own
        // object.
        new ObjectFactory().fillFromJson(new JSONObject("{'title':'t','reward':2,'points':0.5,"
                + "'task':{'key':'k','type':'daily','points':0.25}}"), reward);
        // The reward key is what getDoubleReward returns.
        assertEquals(2, reward.getDoubleReward());
        assertEquals("k", reward.getTask().getKey());
        assertEquals(0.25f, reward.getTask().getPoints(), 0);
        DialogInfo dialog = new DialogInfo();
        new ObjectFactory().fillFromJson(new JSONObject("{'onOk':'market://details?id=a',"
                + "'links':['market://details?id=b','" + POINTS + "','gytree://action?target=store']}"), dialog);
        // The market link for b is passed over, and the first usable link wins over onOk.
        assertEquals(POINTS, dialog.getAvailablePosIntent(activity));
        new ObjectFactory().fillFromJson(new JSONObject("{'onOk':'x://y','links':['market://details?id=b']}"), dialog = new DialogInfo());
        // With no usable link left, onOk is returned as it stands.
        assertEquals("x://y", dialog.getAvailablePosIntent(activity));
    }

    @Test
    public void pushIdsAreShownOnceAndTheLastTenKept() throws Exception {
        launch();
        JSONArray pushes = new JSONArray();
        for (int id = 1; id <= 11; id++) {
            pushes.put(new JSONObject().put("id", id).put("title", "p" + id).put("intent", POINTS));
        }
        UpdateManager manager = new UpdateManager(activity);
        manager.handleResponse(ApiEndpoints.UPDATE_URL, new JSONObject().put("push", pushes), null);
        // All eleven pushes are new, so all eleven are posted.
        assertEquals(11, shadowOf(notifications()).size());
        // Only ten ids are kept, newest first, so id 1 has been dropped while 2 through 11 stay.
        assertEquals("11,10,9,8,7,6,5,4,3,2", UserManager.getInstance(activity).getPushIds());
        notifications().cancelAll();
        manager.handleResponse(ApiEndpoints.UPDATE_URL, new JSONObject().put("push", new JSONArray()
                .put(pushes.get(10)).put(pushes.get(1)).put(pushes.get(0))), null);
        assertEquals(1, shadowOf(notifications()).size());
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }

    /** MainActivity keeps one UpdateManager, and start sends two requests from it at once. */
    @Test
    public void updateRequestsSentTogetherEachReachTheirPath() throws Exception {
        launch();
        settle();
        int checks = server.requests("/update"), games = server.requests("/report/game");
        UpdateManager manager = new UpdateManager(activity);
        // The five check and report pairs go out without waiting in between, all from the same
        // UpdateManager.
        for (int i = 0; i < 5; i++) {
            manager.checkUpdate();
            manager.reportGameState();
        }
        settle();
        assertEquals(checks + 5, server.requests("/update"));
        assertEquals(games + 5, server.requests("/report/game"));
    }

    private void login() throws Exception {
        launch();
        debugLogin();
    }

    private void debugLogin() throws Exception {
        ((CheckBox) find(R.id.agree)).setChecked(true);
        find(R.id.debug_login).performClick();
        waitFor(() -> top() instanceof MainFragment);
    }

    private void loginByPhone(String phone) throws Exception {
        new UserRequest(activity).requestSmsCode(phone);
        // The code the app asked for is read from the server's record, then used to log in.
        waitFor(() -> server.lastSmsCode(phone) != null);
        new UserRequest(activity).loginByPhone(phone, server.lastSmsCode(phone));
        waitFor(() -> top() instanceof MainFragment);
    }

    private net.caltano.conf.user.UserInfo user() {
        return UserManager.getInstance(activity).getUserInfo();
    }

    private void link(String target) {
        DeepLinkHandler.handleAction(activity, target);
        idle();
    }

    /**
     * Treats the last fragment in the manager's list as the page on top.
     */
    private Fragment top() {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1);
    }

    private String param(String path, String key) {
        Map<String, String> params = server.lastParams(path);
        // Returns null until some request has reached that path.
        return params == null ? null : params.get(key);
    }

    private Intent started() {
        // Each call takes one started intent off the queue, so a second call gives the next one or
        // null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits until no request has reached the server for a while, so a queued key meets ours. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        // The per-path request counts sit in a private field, read by reflection so that all paths
        // can be summed.
        Field counts = server.getClass().getDeclaredField("requestCounts");
        counts.setAccessible(true);
        int last = -1;
        // Polls every 100 ms and stops after five polls in a row with the same total, so about
        // half a second with no new request.
        for (int same = 0; same < 5; ) {
            Thread.sleep(100);
            idle();
            int count = 0;
            synchronized (server) {
                for (int n : ((Map<String, Integer>) counts.get(server)).values()) count += n;
            }
            // Any change resets the streak. last starts at -1, so the first poll never counts:
            // totals 3, 4, 4, 4, 4, 4, 4 stop on the seventh poll.
            same = count == last ? same + 1 : 0;
            last = count;
        }
    }

    /** Queues key for the answer to a UserRequest and lets the app act on it. */
    private void answer(String key, Object value) throws Exception {
        // Lets earlier requests drain, so the key queued next is taken by the request sent here
        // and not by one already in flight.
        settle();
        server.queue(key, value);
        new UserRequest(activity).requestConfig();
        // Waits until the answer and any requests it set off are handled before the caller checks
        // the result.
        settle();
    }

    /** Queues key for the answer to an UpdateManager check and lets the app act on it. */
    private void update(String key, Object value) throws Exception {
        settle();
        server.queue(key, value);
        new UpdateManager(activity).checkUpdate();
        settle();
    }
}
