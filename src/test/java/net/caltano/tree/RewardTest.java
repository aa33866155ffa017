/*
 * Robolectric tests of the reward flows after a debug login: the server-pushed reward page, reward
 * dialogs and offline income, the shortfall score offer, floating board rewards and boxes, feed
 * ads, the splash screen and ad install reports. Most tests push a payload through answer, which
 * queues a key on the test server and forces a config request, then wait for the matching fragment
 * to reach the top and read its views by id. Score changes are checked on the GameContext
 * singleton with a 0.01 tolerance. Server request counters are sampled before an action to prove
 * how many requests it caused.
 */
package net.caltano.tree;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.ads.conf.AdSpot;
import net.caltano.ads.conf.AdsContext;
import net.caltano.ads.conf.PointsTask;
import net.caltano.base.R;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.tree.reward.FeedAdHolder;
import net.caltano.tree.reward.ParticleRewardFragment;
import net.caltano.tree.reward.RewardDialogFragment;
import net.caltano.tree.reward.RewardHelper;
import net.caltano.tree.reward.RewardPageFragment;
import net.caltano.tree.shop.ShopFragment;
import net.caltano.view.ParticleView;

import com.wsadx.sdk.api.ApiAdInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RewardTest extends BaseAppTest {
    /**
     * The design library's title id, which the reward pages, the dialogs and the feed ad views
     * here use for their titles.
     */
    private static final int TITLE = android.support.design.R.id.title;
    /**
     * Set only by login, so every test must call login before touching game or users.
     */
    private GameContext game;
    private UserManager users;

    private void login() throws Exception {
        launch();
        ((CheckBox) find(R.id.agree)).setChecked(true);
        find(R.id.debug_login).performClick();
        users = UserManager.getInstance(activity);
        // Waits until the debug login is stored; idle then lets the main page settle.
        waitFor(() -> users.isLoggedIn());
        idle();
        game = GameContext.getInstance(activity);
    }

    private Fragment top() {
        java.util.List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Has the server send key with its next answer. */
    private void answer(String key, Object value) {
        server.queue(key, value);
        // A queued key waits for the next request, and this config request carries it back
        // together with anything queued before it.
        new UserRequest(activity).requestConfig();
    }

    private View openPage(int doubling, boolean mustVideo) throws Exception {
        return openPage("score", doubling, mustVideo);
    }

    private View openPage(String type, int doubling, boolean mustVideo) throws Exception {
        // A score of 1000 with reward as the doubling factor; must_video decides whether closing
        // without a video pays anything.
        answer("reward", new JSONObject().put("type", type).put("title", "签到奖励").put("img", "i_score_large")
                .put("button", "看视频翻倍").put("score", 1000).put("reward", doubling).put("must_video", mustVideo));
        waitFor(() -> top() instanceof RewardPageFragment);
        return top().getView();
    }

    /** Leaves the app for the reward video's screen and comes back. */
    private void backFromVideo() {
        idle();
        controller.pause().resume();
        idle();
    }

    private void awayForAnHour() {
        game.put("time_offline", (int) (System.currentTimeMillis() / 1000) - 3600);
    }

    private void comeBackAndTouch() {
        awayForAnHour();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    @Test
    public void rewardPageDoublesAfterVideo() throws Exception {
        login();
        // With doubling 2 the page shows 3000, and after the video the spot report carries the
        // base 1000.
        View page = openPage(2, false);
        assertEquals("签到奖励", text(page, TITLE));
        assertEquals("看视频翻倍", text(page, R.id.button));
        ImageView icon = page.findViewById(R.id.icon);
        assertEquals(R.mipmap.i_score_large, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("3000", text(page, R.id.points));
        assertEquals("≈0.30元", text(page, R.id.cash));
        assertTrue(text(page.findViewById(R.id.feed_container), TITLE).startsWith("api_feed广告"));
        // The spinning light's frames run the clock past the 3 s countdown: a close button now.
        assertEquals("", text(page, R.id.back));
        assertTrue(page.findViewById(R.id.back).hasOnClickListeners());

        double score = game.getScore();
        playsOnFirstTap(page, R.id.button);
        assertEquals("1000.0", server.lastParams("/reward/spot").get("score"));
        assertEquals("恭喜获得奖励 1000福气值", text(page, TITLE));
        assertEquals(View.GONE, page.findViewById(R.id.button).getVisibility());
        click(page, R.id.back);
        idle();
        // Closing after the video credits twice the base: 1000 × 2 = 2000.
        assertEquals(score + 2000, game.getScore(), 0.01);
        ParticleRewardFragment particles = (ParticleRewardFragment) top();
        // A one-element array, so the anonymous listener can count finishes from inside its
        // callbacks.
        int[] finishes = {0};
        ((ParticleView) particles.getView()).setOnAnimFinishListener(new ParticleView.AnimListener() {
            public void onMidway() {
                particles.onMidway();
            }

            public void onFinish() {
                finishes[0]++;
                particles.onFinish();
            }
        });
        // Two seconds of frames finish the particles and return to MainFragment.
        advance(2000);
        assertTrue(top() instanceof MainFragment);
        // The timed finish at 8 s is dropped, as the frames have finished.
        advance(7000);
        assertEquals(1, finishes[0]);
    }

    @Test
    public void rewardPageDoublesOnlyWithVideoAndNeedsItWhenRequired() throws Exception {
        login();
        // score is fixed here while credits add up over the three pages: the first adds 1000, the
        // second 1000 more (total 2000) and the third nothing.
        double score = game.getScore();
        int spots = server.requests("/reward/spot");
        View page = openPage(0, false);
        // Doubling 0 gives a plain claim button, and closing pays the base 1000.
        assertEquals("领取奖励", text(page, R.id.button));
        click(page, R.id.button);
        advance(2000);
        assertEquals(score + 1000, game.getScore(), 0.01);

        // With video turned off, a doubling page also claims plainly; it pays only the base 1000
        // and sends no spot report, as the unchanged count shows.
        users.put("video_enable", false);
        page = openPage(2, false);
        assertEquals("领取奖励", text(page, R.id.button));
        click(page, R.id.button);
        advance(2000);
        assertEquals(score + 2000, game.getScore(), 0.01);
        assertEquals(spots, server.requests("/reward/spot"));

        users.put("video_enable", true);
        // With must_video true, closing without a video grants nothing, so the total stays at
        // +2000; the 3 s advance first waits out the countdown until back can close.
        page = openPage(2, true);
        advance(3000);
        click(page, R.id.back);
        advance(2000);
        assertTrue(top() instanceof MainFragment);
        assertEquals(score + 2000, game.getScore(), 0.01);
    }

    @Test
    public void eachAdSpotShowsItsFeedAdWithThePointsBadgeAndPlaysItsVideoOnTheFirstTap() throws Exception {
        login();
        // An expired ad is not handed out; a feed holder whose ad never loaded lets go quietly.
        AdSpot rewards = AdSpot.getInstance(activity, "reward", "score");
        // Drains every cached reward ad, so the next poll can only see the ad loaded below.
        while (rewards.pollAdAndRefill(false) != null) {
        }
        // The ad reports timeout() true, so the poll after loading it returns null.
        rewards.onAdLoaded(new ApiAdInfo("api") {
            @Override
            public boolean timeout() {
                return true;
            }
        });
        assertNull(rewards.pollAdAndRefill(false));
        // A holder that is refreshed and released at once, before any ad arrives, must not throw.
        FeedAdHolder holder = new FeedAdHolder(new FrameLayout(activity), "score");
        holder.refresh();
        holder.release();
        // Reflection reaches the static set of clicked ad keys; clearing it lets the feed click
        // below count from zero.
        java.lang.reflect.Field clickedAds = PointsTask.class.getDeclaredField("clickedAds");
        clickedAds.setAccessible(true);
        java.util.Set<?> clicked = (java.util.Set<?>) clickedAds.get(null);
        clicked.clear();
        View page = openPage("points", 2, false);
        View feed = page.findViewById(R.id.feed_container);
        assertTrue(text(feed, TITLE).startsWith("api_feed广告"));
        // On a points page the feed ad shows the points badge, and clicking it adds exactly one
        // entry to the clicked set.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.ad_points).getVisibility());
        feed.performClick();
        assertEquals(1, clicked.size());
        playsOnFirstTap(page, R.id.button);
        ((RewardPageFragment) top()).close();

        // The user deep link opens the user center; its feed ad is checked, then back dismisses
        // it.
        DeepLinkHandler.handleAction(activity, "user");
        idle();
        assertTrue(text(top().getView(), TITLE).startsWith("api_feed广告"));
        activity.onBackPressed();
        idle();

        page = openPage("score", 2, false);
        assertTrue(text(page.findViewById(R.id.feed_container), TITLE).startsWith("api_feed广告"));
        playsOnFirstTap(page, R.id.button);
        ((RewardPageFragment) top()).close();
        idle();

        // A dialog with video true plays its video from the positive button on the first tap.
        answer("dialog", new JSONObject().put("title", "送福气").put("img", "i_score_large").put("score", 300)
                .put("ok", "看视频").put("video", true));
        waitFor(() -> top() instanceof RewardDialogFragment);
        playsOnFirstTap(top().getView(), R.id.positive);

        // A new process with the stored login gets the points task from its start's report.
        relaunch();
        // Cleared again after the relaunch, so only this process's click is counted.
        clicked.clear();
        // Waits for the points task from the new start's report before opening the page, or the
        // badge would not show.
        waitFor(() -> AdsContext.getInstance(activity).getAdPoints() != null);
        feed = openPage("points", 2, false).findViewById(R.id.feed_container);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.ad_points).getVisibility());
        feed.performClick();
        assertEquals(1, clicked.size());
    }

    @Test
    public void offlineIncomeIsTripledAfterItsVideo() throws Exception {
        login();
        // The claim button first, then an hour away and a touch bring up the offline income
        // dialog.
        find(R.id.button_claim).performClick();
        comeBackAndTouch();
        View dialog = top().getView();
        // The expected base income is rate times offline seconds, about 3600 seconds here; the
        // video pays three times that.
        double income = game.getIncomeRate() * game.getOfflineSeconds();
        assertTrue(income > 0);
        assertEquals("您有一份离线收益", text(dialog, TITLE));
        assertEquals("看视频福气值 X3", text(dialog, R.id.positive));

        double score = game.getScore();
        // A video left as soon as it starts pays nothing.
        ((RewardDialogFragment) top()).onShow();
        backFromVideo();
        // The dialog stays up after the aborted video, so the video can be tried again.
        assertTrue(top() instanceof RewardDialogFragment);
        playsOnFirstTap(dialog, R.id.positive);
        assertEquals("offline", server.lastParams("/reward/spot").get("spot"));
        assertEquals(score + 3 * income, game.getScore(), 0.01);
        // One offline video watched is counted.
        assertEquals(1, (int) game.getOfflineReward());
        assertTrue(top() instanceof ParticleRewardFragment);
    }

    @Test
    public void rewardDialogCloseAndCancelGrantPlainScoreAndOfflineCapStopsIt() throws Exception {
        login();
        find(R.id.button_claim).performClick();
        // Two offline videos already counted, with the tips showing one left, puts the cap at
        // three.
        game.put("offline_reward", 2);
        AdsContext.getInstance(activity).put("ad_reward_dialog", "baidu_reward"); // its SDK isn't here
        // Clears the cached ad spots so that the changed dialog ad setting is read again.
        AdSpot.clearCache();
        comeBackAndTouch();
        // Closing without a video pays the plain offline income, so the expected total is score
        // plus rate × seconds.
        double score = game.getScore() + game.getIncomeRate() * game.getOfflineSeconds();
        assertEquals("剩余观看次数：1", text(top().getView(), R.id.tips));
        // A video tap while no ad can load, then a close: the closed dialog stops listening.
        Fragment dialog = top();
        click(dialog.getView(), R.id.positive);
        assertEquals("正在请求视频…", ShadowToast.getTextOfLatestToast());
        click(top().getView(), R.id.back);
        advance(2000);
        assertEquals(score, game.getScore(), 0.01);
        // Reflection reads the dialog spot's listener list, which must no longer hold the closed
        // dialog, so a late ad cannot reach it.
        java.lang.reflect.Field listeners = AdSpot.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((java.util.List<?>) listeners.get(AdSpot.getInstance(activity, "reward", "dialog"))).contains(dialog));
        // The count stays at 2 because no video played.
        assertEquals(2, (int) game.getOfflineReward());

        answer("dialog", new JSONObject().put("title", "送福气").put("img", "i_score_large").put("score", 300)
                .put("ok", "去做任务").put("cancel", "去商店").put("onCancel", "gytree://action?target=store"));
        waitFor(() -> top() instanceof RewardDialogFragment);
        // The cancel button grants the dialog's 300 and follows onCancel's deep link to the store,
        // which lands as the second fragment.
        click(top().getView(), R.id.negative);
        idle();
        assertEquals(score + 300, game.getScore(), 0.01);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof ShopFragment);

        // At 3 the cap is reached, so coming back brings no offline dialog.
        game.put("offline_reward", 3);
        comeBackAndTouch();
        assertFalse(top() instanceof RewardDialogFragment);
    }

    @Test
    public void scoreOfferWhenShortGrantsScoreAfterVideo() throws Exception {
        login();
        // A score of 0 puts the best level's store cost out of reach, so the claim button offers
        // that cost for a video.
        answer("game_status", new JSONObject().put("game_score", 0));
        waitFor(() -> game.getScore() == 0);
        double cost = game.getStore(game.getBestLevel()).getCost();
        find(R.id.button_claim).performClick();
        idle();
        View page = top().getView();
        assertEquals("看视频可获得 " + (long) cost + "福气值", text(page, R.id.button));
        click(page, R.id.button);
        backFromVideo();
        // The score becomes exactly the cost, since it started from 0 and only the offer was
        // granted.
        advance(3000);
        click(page, R.id.back);
        idle();
        assertEquals(cost, game.getScore(), 0.01);
        assertEquals(1, (int) game.getFastBuyReward());
    }

    @Test
    public void scoreOfferShrinksFromTheThirdAndStopsAtTheCap() throws Exception {
        login();
        // fast_buy_reward counts paired with the expected offers for 1024: the full amount at 2,
        // then 716 at 3 and 307 at 9, which are 1024 × 0.7 and 1024 × 0.3 with fractions dropped.
        int[] counts = {2, 3, 9};
        String[] offers = {"1024", "716", "307"};
        for (int i = 0; i < counts.length; i++) {
            game.put("fast_buy_reward", counts[i]);
            RewardHelper.showScoreReward(activity, 1024);
            idle();
            assertEquals("看视频可获得 " + offers[i] + "福气值", text(top().getView(), R.id.button));
            ((RewardPageFragment) top()).close();
            idle();
        }
        // At 10 the offer is refused with a toast, and the main page stays on top.
        game.put("fast_buy_reward", 10);
        RewardHelper.showScoreReward(activity, 1024);
        idle();
        assertEquals("福气值不足", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void floatingRewardsAndTheBoxAreClaimedOnTheBoard() throws Exception {
        login();
        ViewGroup board = (ViewGroup) find(R.id.pop_container);
        // A game_status of level 3 is queued to ride along with the pop answer.
        server.queue("game_status", new JSONObject().put("game_level", 3));
        answer("pop", new JSONObject().put("type", "points").put("points", 0.05)
                .put("task", new JSONObject().put("key", "pop1").put("type", "pop").put("points", 0.05)));
        waitFor(() -> board.getChildCount() == 1);
        // A 0.05 points pop shows as 500 on the board, the same 10000 to 1 as the 3000 shown
        // against 0.30 on the reward page.
        assertEquals("500", text(board.getChildAt(0), TITLE));
        board.getChildAt(0).performClick();
        // Claiming sends the task key pop1 to /reward/task, and the user's points pass 0.3 once
        // credited.
        waitFor(() -> users.getUserInfo().getPoints() > 0.3f);
        assertEquals("pop1", server.lastParams("/reward/task").get("task_key"));
        assertEquals(0, board.getChildCount());

        // A merge (DragHelper's house change 7) reports the box place.
        find(R.id.button_claim).performClick();
        int boxes = server.requests("/reward/box");
        server.queue("box", new JSONObject().put("type", "score").put("score", 800).put("title", "宝箱"));
        // Setting house 0 to 7 counts as the merge; the first report says no box is shown, and the
        // queued box appears.
        game.setHouse(game.getHouse(0), 0, 7);
        waitFor(() -> board.getChildCount() == 1);
        assertEquals("false", server.lastParams("/reward/box").get("has_box"));
        server.queue("box", new JSONObject().put("type", "score").put("score", 900));
        // A second merge while the box is on the board reports has_box true, and the board still
        // holds only the first box with 800.
        game.setHouse(game.getHouse(0), 0, 7);
        waitFor(() -> server.requests("/reward/box") == boxes + 2);
        idle();
        assertEquals("true", server.lastParams("/reward/box").get("has_box"));
        assertEquals(1, board.getChildCount());
        assertEquals("800", text(board.getChildAt(0), TITLE));
        // Tapping the box opens its reward page with the title from its payload.
        board.getChildAt(0).performClick();
        idle();
        assertEquals("宝箱", text(top().getView(), TITLE));
    }

    private static String shownAd(SplashActivity splash) {
        // The ad container's first child is a TextView naming the brand that was shown.
        return ((TextView) ((ViewGroup) splash.findViewById(R.id.ad_container)).getChildAt(0)).getText().toString();
    }

    @Test
    public void splashTakesBrandsInTurnFallsBackCountsDownAndChecksOfflineIncome() throws Exception {
        // The static rotation index is reset so that the first splash takes the first brand in the
        // list.
        java.lang.reflect.Field turn = SplashActivity.class.getDeclaredField("splashIndex");
        turn.setAccessible(true);
        turn.set(null, 0);
        server.queue("settings", new JSONObject().put("ad_splash", "baidu,gdt"));
        login();
        assertEquals("baidu,gdt", AdsContext.getInstance(activity).get("ad_splash"));
        awayForAnHour();
        // Being away an hour before the splash makes its finish lead to the offline dialog.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advance(10);
        assertEquals("广告baidu", shownAd(first));
        TextView skip = (TextView) first.findViewById(R.id.skip_view);
        // The countdown starts at 3 and ticks once a second; after 3 s the splash finishes, and
        // 200 ms later the offline dialog is on top.
        assertEquals("点击跳过 3", skip.getText().toString());
        advance(1000);
        assertEquals("点击跳过 2", skip.getText().toString());
        advance(2000);
        assertTrue(first.isFinishing());
        advance(200);
        assertTrue(top() instanceof RewardDialogFragment);

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advance(10);
        // The second splash shows a brand that is not in the configured list.
        assertEquals("广告toutiao", shownAd(second));
        // Only created, not resumed, and the skip view still finishes it.
        SplashActivity skipped = Robolectric.buildActivity(SplashActivity.class).create().get();
        click(skipped.getWindow().getDecorView(), R.id.skip_view);
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void userCenterShowsAFeedAdAndAnAdInstallIsReportedOnce() throws Exception {
        login();
        DeepLinkHandler.handleAction(activity, "user");
        idle();
        View user = top().getView();
        assertEquals(View.VISIBLE, user.findViewById(R.id.ad_panel).getVisibility());
        assertTrue(text(user, TITLE).startsWith("api_feed广告"));

        // The install report count before the market page is opened.
        int installs = server.requests("/ad/installed");
        Application app = RuntimeEnvironment.getApplication();
        // What an ad's download button starts: the market page of its app.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The app is started again the same day before the install ends.
        relaunch();
        // The feed spot is captured so the check can show that the install broadcast replaced it
        // with a new instance.
        AdSpot feed = AdSpot.getInstance(activity, "feed", "user");
        int configs = server.requests("/config");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // The package added broadcast for the app opened in the market is reported once, with its
        // package name.
        app.sendBroadcast(added);
        idle();
        waitFor(() -> server.requests("/ad/installed") == installs + 1);
        assertEquals("com.example.game", server.lastParams("/ad/installed").get("inst_pkg"));
        assertNotSame(feed, AdSpot.getInstance(activity, "feed", "user"));

        // A repeat broadcast for the same package and one for a package never opened add no
        // reports, even after a resume and a config request.
        app.sendBroadcast(added);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        idle();
        controller.pause().resume();
        new UserRequest(activity).requestConfig();
        // Waits for the config request, so any pending report would have been sent by now.
        waitFor(() -> server.requests("/config") > configs);
        assertEquals(installs + 1, server.requests("/ad/installed"));
    }
}
