package net.caltano.tree;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.base.MainApplication;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.user.UserInfo;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.openid.activity.WXEntryActivity;
import net.caltano.stats.DeviceInfo;
import net.caltano.tree.exchange.WithdrawFragment;
import net.caltano.tree.history.HistoryFragment;
import net.caltano.tree.reward.RewardPageFragment;
import net.caltano.tree.user.AboutFragment;
import net.caltano.tree.user.UserCenterFragment;
import net.caltano.ui.UrlFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

public class UserCenterTest extends BaseAppTest {

    /**
     * Ticks the agree box, logs in through the debug button and waits until UserManager reports a
     * login. It then idles so the pages that react to the login are in place, and returns that
     * user's info.
     */
    private UserInfo login() throws Exception {
        launch();
        CheckBox agree = (CheckBox) find(R.id.agree);
        // performClick toggles the box, so clicking a box that is already checked would clear it.
        if (!agree.isChecked()) {
            agree.performClick();
        }
        find(R.id.debug_login).performClick();
        waitFor(() -> UserManager.getInstance(activity).isLoggedIn());
        idle();
        return UserManager.getInstance(activity).getUserInfo();
    }

    /** Opens the user center from the header's user button, then the given row (0: none). */
    private void open(int row) {
        find(R.id.user).performClick();
        idle();
        // Android resource ids are never 0, so 0 cannot stand for a real row.
        if (row != 0) {
            click(row);
        }
    }

    private Fragment top() {
        // The fragment added last is the one a player sees on top.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String textOf(int id) {
        return text(top().getView(), id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** A row of the top page's list, laid out as on screen. */
    private View row(int index) {
        // A RecyclerView has no child views until it is measured and laid out; fixing it at
        // 1080x1920 lets getChildAt return the index-th row on that screen, or null for a row past
        // it.
        RecyclerView list = (RecyclerView) view(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    private void waitForRows() throws Exception {
        // The list is filled only when the server's answer arrives, so an item count above zero
        // means the rows are loaded.
        waitFor(() -> ((RecyclerView) view(R.id.list)).getAdapter().getItemCount() > 0);
    }

    private int iconOf(View image) {
        // The shadow records the resource id the drawable was made from, so icons compare against
        // R.mipmap ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /** Lets the requests the app sends by itself after login be answered before one is queued. */
    private void settle() throws Exception {
        // seen starts at -1 so the first pass always runs; the loop ends on the first pass that
        // adds no request. If the counts read 2, 3, 3, it stops after the third pass.
        for (int seen = -1, now = 0; now != seen; ) {
            seen = now;
            Thread.sleep(300);
            idle();
            now = server.requests("/update") + server.requests("/report/event") + server.requests("/user/level");
        }
    }

    @Test
    public void userCenterShowsProfileBalanceAdAndRows() throws Exception {
        UserInfo user = login();
        // Reads UserManager's private listener list and keeps its size, so the end can show that
        // every page opened here removed its listener when closed.
        java.lang.reflect.Field field = UserManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(UserManager.getInstance(activity));
        int listening = listeners.size();
        open(0);
        assertTrue(top() instanceof UserCenterFragment);
        assertEquals(server.user(user.getUid()).getString("username"), textOf(R.id.nickname));
        assertEquals("ID：" + user.getUid(), textOf(R.id.uid));
        // Shown points are the balance times 10000 and money is the same balance to two decimals,
        // so the debug user's 0.3 reads 3000 and 0.30.
        assertEquals("3000", textOf(R.id.points));
        assertEquals("0.30", textOf(R.id.money));
        assertEquals(View.VISIBLE, view(R.id.ad_panel).getVisibility());
        assertEquals("猪币明细", textOf(R.id.points_detail));
        int[] rows = {R.id.withdraw, R.id.points_detail, R.id.about};
        Class<?>[] pages = {WithdrawFragment.class, HistoryFragment.class, AboutFragment.class};
        // Back after each row pops that page, so the next row is clicked from the user center
        // again.
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertTrue(pages[i].isInstance(top()));
            activity.onBackPressed();
            idle();
        }
        assertTrue(top() instanceof UserCenterFragment);
        click(R.id.back);
        assertTrue(top() instanceof MainFragment);
        // The closed pages no longer listen for user changes.
        assertEquals(listening, listeners.size());
    }

    @Test
    public void userCenterRules() throws Exception {
        UserInfo user = login();
        UserManager userManager = UserManager.getInstance(activity);
        // The setting is changed before the page opens, so the page builds with the ad panel
        // hidden.
        userManager.put("video_enable", false);
        open(0);
        assertEquals(View.GONE, view(R.id.ad_panel).getVisibility());
        // An empty name, then "null", shows "玩家"; a picture URL is loaded.
        for (String name : new String[]{"", "null"}) {
            UserInfo info = new UserInfo();
            info.setUid(user.getUid());
            info.setUsername(name);
            info.setPoints(0.35f);
            info.setProfilePic(ApiEndpoints.BASE + "/avatar.png");
            // The asserts read the new values without idling, so setUserInfo must update the open
            // page at once.
            userManager.setUserInfo(info);
            assertEquals("玩家", textOf(R.id.nickname));
            assertEquals("3500", textOf(R.id.points));
        }
        waitFor(() -> server.requests("/avatar.png") > 0);
        click(R.id.back);
        // With money off the user link opens the about page.
        userManager.put("money_enable", false);
        // The header takes one click per 200 ms.
        Thread.sleep(250);
        // With money_enable false, the same header click goes straight to AboutFragment instead of
        // the user center.
        open(0);
        assertTrue(top() instanceof AboutFragment);
    }

    @Test
    public void withdrawToBoundAlipay() throws Exception {
        UserInfo user = login();
        open(R.id.withdraw);
        waitForRows();
        assertEquals("0.3元", text(row(0), R.id.title));
        assertEquals(View.VISIBLE, view(R.id.tab_alipay).getVisibility());
        // The Alipay tab shows its own rows, so row 0 is read again after the switch.
        click(R.id.tab_alipay);
        assertEquals("提现到支付宝", text(row(0), R.id.detail));
        assertEquals(R.mipmap.logo_alipay, iconOf(view(R.id.avatar)));
        assertEquals("绑定支付宝", textOf(R.id.account));
        // Binding is finished when UserManager holds an Alipay name, and the account line then
        // shows the name the server made from the uid.
        click(R.id.state);
        waitFor(() -> UserManager.getInstance(activity).getUserInfo().getAlipayName() != null);
        assertEquals("支付宝用户" + user.getUid(), textOf(R.id.account));
        // A row must be selected before submit, and selecting it shows the tip panel with that
        // row's minimum.
        row(0).performClick();
        assertTrue(row(0).isSelected());
        assertEquals("余额满0.3元可提现", text(view(R.id.tip_panel), R.id.detail));
        click(R.id.submit);
        // The withdrawal uses the whole 0.3 balance, so the shown points fall to 0.
        waitFor(() -> "0".equals(textOf(R.id.points)));
        assertEquals("alipay_0", server.lastParams("/withdraw/submit").get("item"));
        assertEquals("提现申请已提交", getTextOfLatestToast());
    }

    @Test
    public void withdrawSubmitChecksInOrder() throws Exception {
        login();
        // Settling first makes the queued list answer the withdraw page's request instead of one
        // the app sends by itself.
        settle();
        // An error wins over a dialog, a dialog over binding and balance, binding over balance.
        JSONObject dialog = new JSONObject().put("title", "活动说明").put("ok", "知道了");
        // WeChat row 0 has both an error and a dialog, WeChat row 1 has points and a dialog, and
        // the Alipay row has points only.
        JSONArray wechat = new JSONArray()
                .put(new JSONObject().put("id", "wechat_0").put("error", "今日已提现").put("dialog", dialog))
                .put(new JSONObject().put("id", "wechat_1").put("points", 5).put("dialog", dialog));
        JSONArray alipay = new JSONArray().put(new JSONObject().put("id", "alipay_2").put("points", 5));
        server.queue("data", new JSONObject().put("wechat", wechat).put("alipay", alipay));
        open(R.id.withdraw);
        waitForRows();
        Dialog before = ShadowDialog.getLatestDialog();
        row(0).performClick();
        assertEquals(View.GONE, view(R.id.tip_panel).getVisibility());
        click(R.id.submit);
        assertEquals("今日已提现", getTextOfLatestToast());
        // The same latest dialog proves row 0's error was shown as a toast without opening its
        // dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        row(1).performClick();
        click(R.id.submit);
        // Row 1's dialog appears before any balance or binding check.
        assertEquals("活动说明", dialogText(R.id.title));
        ShadowDialog.getLatestDialog().dismiss();
        // Switching tabs drops the selection.
        click(R.id.tab_alipay);
        click(R.id.submit);
        // After the tab switch nothing is selected, so submit only asks for an amount.
        assertEquals("请选择兑换金额", getTextOfLatestToast());
        row(0).performClick();
        click(R.id.submit);
        // The Alipay row has no dialog and Alipay is still unbound, so binding is asked for before
        // the balance is checked.
        assertEquals("绑定支付宝", dialogText(R.id.title));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> UserManager.getInstance(activity).getUserInfo().getAlipayName() != null);
        click(R.id.submit);
        // Once Alipay is bound, the balance check runs last and refuses this row.
        assertEquals("猪币不足", getTextOfLatestToast());
    }

    @Test
    public void exchangeRecordsShowServerRecords() throws Exception {
        login();
        open(R.id.withdraw);
        waitForRows();
        // The stand-in WeChat answers through WXEntryActivity, which the host would start.
        view(R.id.state).performClick();
        Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> UserManager.getInstance(activity).getUserInfo().getWechatName() != null);
        row(0).performClick();
        click(R.id.submit);
        waitFor(() -> "0".equals(textOf(R.id.points)));
        click(R.id.history);
        waitForRows();
        // The new record is the WeChat withdrawal just submitted, shown as under review with the
        // WeChat logo.
        assertEquals("微信提现0.3元", text(row(0), R.id.title));
        assertEquals("0.3元", text(row(0), R.id.pay));
        assertEquals("审核中", text(row(0), R.id.state));
        assertEquals(R.mipmap.logo_wechat, iconOf(row(0).findViewById(R.id.avatar)));
    }

    @Test
    public void coinHistoryNewestFirstWithSignedAmounts() throws Exception {
        UserInfo user = login();
        // A work reward (+0.01), then a purchase (-0.02), as the work and shop pages report them.
        new UserRequest(activity).claimWork("1");
        // Waiting for the server's balance to change keeps the purchase strictly after the reward.
        waitFor(() -> server.user(user.getUid()).getDouble("points") > 0.3);
        new UserRequest(activity).buyRole(3, 0.02f);
        waitFor(() -> server.user(user.getUid()).getDouble("points") < 0.3);
        open(R.id.points_detail);
        waitForRows();
        // Newest comes first, and amounts use the same times-10000 scale with a sign: the 0.02
        // purchase reads -200 and the 0.01 reward reads +100.
        assertEquals("购买Lv.3", text(row(0), R.id.title));
        assertEquals("-200", text(row(0), R.id.points));
        assertEquals("打工奖励-打扫猪圈", text(row(1), R.id.title));
        assertEquals("+100", text(row(1), R.id.points));
    }

    @Test
    public void aboutShowsVersionChannelAndPages() throws Exception {
        login();
        open(R.id.about);
        assertEquals("V" + DeviceInfo.getVersionName(), textOf(R.id.version));
        Dialog before = ShadowDialog.getLatestDialog();
        // Four taps on the image open nothing; the fifth opens the channel dialog.
        for (int i = 0; i < 4; i++) {
            click(R.id.image);
        }
        assertSame(before, ShadowDialog.getLatestDialog());
        click(R.id.image);
        assertEquals("渠道号", dialogText(R.id.title));
        assertEquals(DeviceInfo.channel, dialogText(R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        // The QQ group row starts an activity whose data is UserManager's group URL.
        view(R.id.qq_group).performClick();
        assertEquals(UserManager.getInstance(activity).getQqGroupUrl(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        int[] rows = {R.id.feedback, R.id.privacy, R.id.agreement};
        String[] urls = {ApiEndpoints.URL_CONTACT, ApiEndpoints.URL_PRIVACY, ApiEndpoints.URL_USER_AGREEMENT};
        // Each row opens a UrlFragment whose view is a WebView loading that row's URL; back pops
        // it before the next row.
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertTrue(top() instanceof UrlFragment);
            assertEquals(urls[i], shadowOf((WebView) top().getView()).getLastLoadedUrl());
            activity.onBackPressed();
            idle();
        }
        click(R.id.close);
        assertTrue(top() instanceof UserCenterFragment);
    }

    @Test
    public void newVersionIsOfferedThenDownloadedAndInstalledAfterStoragePermission() throws Exception {
        List<Intent> installs = new ArrayList<>();
        // The app's install intents are collected here, so the test can count them.
        MainApplication.getInstance().addListener((context, intent) -> installs.add(intent));
        // The property is set while logging in so that the update check offers a newer version;
        // finally clears it so it cannot leak into later steps.
        System.setProperty("caltano.latest", "2");
        try {
            login();
            waitFor(() -> "发现新版本".equals(dialogText(R.id.title)));
            int reports = server.requests("/report/game");
            ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
            idle();
            assertEquals("升级需要读写SD卡的权限", dialogText(R.id.message));
            ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
            idle();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // While the permission is still pending, no game report is sent.
            assertEquals(reports, server.requests("/report/game"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            open(R.id.about);
            click(R.id.update);
            // With the permission granted, the about page's update downloads the APK once and
            // hands out one install intent through the app's file provider.
            waitFor(() -> installs.size() == 1);
            assertEquals("application/vnd.android.package-archive", installs.get(0).getType());
            assertEquals("net.caltano.tree.fileprovider", installs.get(0).getData().getAuthority());
            assertEquals(1, server.requests("/download/tree.apk"));
        } finally {
            System.clearProperty("caltano.latest");
        }
        // With the property cleared, a second update click sends a game report and no second
        // install.
        int reports = server.requests("/report/game");
        click(R.id.update);
        waitFor(() -> server.requests("/report/game") > reports);
        idle();
        assertEquals(1, installs.size());
    }

    @Test
    public void aboutCleanDeletesStoredFiles() throws Exception {
        login();
        open(R.id.about);
        // Files go in the update, ads and share folders and the cache directory; clean must remove
        // all four.
        File[] files = {MainApplication.getFile("update", "a.apk"), MainApplication.getFile("ads", "b.apk"),
                MainApplication.getFile("share", "c.png"), new File(activity.getCacheDir(), "d")};
        for (File file : files) {
            assertTrue(file.createNewFile());
        }
        click(R.id.clean);
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
        assertEquals("清理完成", getTextOfLatestToast());
    }

    /** Opens the app again in the same process, as Android keeps it, and logs a new user in. */
    private UserInfo reopen() throws Exception {
        // Tearing the activity down and launching again keeps the process, so singletons such as
        // UserManager carry over to the next login.
        controller.pause().stop().destroy();
        return login();
    }

    @Test
    public void aboutCancellationAndSignOutLogOutAndTheNextLoginHasItsAds() throws Exception {
        UserInfo user = login();
        open(R.id.about);
        click(R.id.cancellation);
        // Cancelling deletes the user on the server, logs out locally and finishes the activity.
        waitFor(() -> server.user(user.getUid()) == null);
        assertFalse(UserManager.getInstance(activity).isLoggedIn());
        assertTrue(activity.isFinishing());

        reopen();
        open(0);
        assertEquals(View.VISIBLE, view(R.id.ad_panel).getVisibility());
        // The next user's login brings its own feed ad into the user center.
        assertTrue(textOf(android.support.design.R.id.title).startsWith("api_feed广告"));
        // The sign_out deep link also logs out and finishes the activity.
        net.caltano.conf.deeplink.DeepLinkHandler.handleAction(activity, "sign_out");
        idle();
        assertTrue(activity.isFinishing());

        reopen();
        // The queued reward answers the config request sent next, and that answer opens the reward
        // page.
        server.queue("reward", new JSONObject().put("type", "score").put("score", 1000).put("reward", 2));
        new UserRequest(activity).requestConfig();
        waitFor(() -> top() instanceof RewardPageFragment);
        playsOnFirstTap(top().getView(), R.id.button);
    }
}
