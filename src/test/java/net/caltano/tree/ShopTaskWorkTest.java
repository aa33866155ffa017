/*
 * Tests the shop, the task list and the work timer of a logged-in app, opening each page by
 * tapping its button and reading the top fragment's views and list rows. login ticks the agreement
 * box if needed, logs in through the debug button and keeps the GameContext in game. restart and
 * relaunch replace the activity, so game is fetched again after each. list waits for adapter items
 * and advances the clock so that rows are bound before row reads their view holders. The work
 * tests move the start time stored in the work preferences back, so a restart sees that much time
 * as already past.
 */
package net.caltano.tree;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.base.R;
import net.caltano.conf.AppConfig;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserInfo;
import net.caltano.conf.user.UserManager;
import net.caltano.tree.reward.RewardPageFragment;
import net.caltano.tree.shop.ShopFragment;
import net.caltano.tree.timer.WorkContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop, the task list and the work timer, opened as the dock and the header open them, against
 * the stand-in server.
 */
public class ShopTaskWorkTest extends BaseAppTest {
    /**
     * Fetched after login and again after every restart, since the activity is replaced.
     */
    private GameContext game;

    private void login() throws Exception {
        launch();
        CheckBox agree = (CheckBox) find(R.id.agree);
        // performClick toggles the box, so it is clicked only when still unticked.
        if (!agree.isChecked()) agree.performClick();
        find(R.id.debug_login).performClick();
        waitFor(() -> UserManager.getInstance(activity).isLoggedIn());
        idle();
        game = GameContext.getInstance(activity);
    }

    /** Opens a page with the dock's store or task button or the header's work button. */
    private void open(int button) throws Exception {
        Thread.sleep(200); // the dock and the header drop a tap within 200 ms of the last
        find(button).performClick();
        idle();
    }

    private Fragment top() {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private String label(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Waits for the first item, then advances 100 ms so the layout binds rows. Any position read
     * later must be on screen; row 29 is scrolled to before it is read.
     */
    private RecyclerView list(int id) throws Exception {
        RecyclerView list = (RecyclerView) view(id);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        advance(100);
        return list;
    }

    private TextView row(RecyclerView list, int position, int id) {
        // Returns null view holders as a NullPointerException, so the position must already be
        // laid out.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String rowText(RecyclerView list, int position, int id) {
        return row(list, position, id).getText().toString();
    }

    private int pig() {
        // The drawable's source resource, compared against the busy and idle pig images.
        return shadowOf(((ImageView) view(R.id.pig)).getDrawable()).getCreatedFromResId();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private float points() {
        return UserManager.getInstance(activity).getUserInfo().getPoints();
    }

    /** Ends the app and starts it again, after moving the stored start of the work back by ago ms. */
    private void restart(long ago) throws Exception {
        Context context = activity.getApplicationContext();
        // A missing start time reads as 0. Taking 61000 off makes a work started just now look 61
        // s old when the app starts again.
        long start = context.getSharedPreferences("work", 0).getLong("start_time", 0);
        context.getSharedPreferences("work", 0).edit().putLong("start_time", start - ago).commit();
        relaunch();
        game = GameContext.getInstance(activity);
    }

    @Test
    public void shopListsLevelsBuysWithScoreScrollsAndCloses() throws Exception {
        login();
        open(R.id.store);
        ShopFragment page = (ShopFragment) top();
        RecyclerView shop = list(R.id.recycler);
        // The shop shows one row per level name except one.
        assertEquals(AppConfig.getNames().length - 1, shop.getAdapter().getItemCount());
        assertEquals("小猪仔", rowText(shop, 0, R.id.name));
        assertEquals("Lv.1", rowText(shop, 0, R.id.level));
        assertNotNull(((ImageView) shop.getChildAt(0).findViewById(R.id.icon)).getDrawable());
        assertEquals("100", rowText(shop, 0, R.id.action));
        assertEquals("未解锁", rowText(shop, 1, R.id.action));

        double score = game.getScore();
        // A Lv.1 pig costs 100 score, and after the buy its price reads 107.
        row(shop, 0, R.id.action).performClick();
        assertEquals(score - 100, game.getScore(), 0.001);
        advance(100);
        assertEquals(1, game.getHouse(0).getLevel());
        assertEquals("107", rowText(shop, 0, R.id.action));

        // 50 is below the 107 price, so the tap opens the reward page instead of buying, and no
        // second house appears.
        game.setScore(50);
        row(shop, 0, R.id.action).performClick();
        idle();
        assertTrue(top() instanceof RewardPageFragment);
        assertNull(game.getHouse(1));

        ((RewardPageFragment) top()).close();
        page.close();
        idle();
        // At level 20 the reopened list starts scrolled past its first row.
        game.setLevel(20);
        open(R.id.store);
        shop = list(R.id.recycler);
        assertTrue(((LinearLayoutManager) shop.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // Both the close button and the mask behind the panel close the shop.
        view(R.id.close).performClick();
        idle();
        assertFalse(top() instanceof ShopFragment);
        open(R.id.store);
        view(R.id.mask).performClick();
        idle();
        assertFalse(top() instanceof ShopFragment);
    }

    @Test
    public void shopBuysLockedLevelWithCoinsOrRefuses() throws Exception {
        login();
        game.setOffline(true); // a full board of paying pigs would animate without end
        game.setLevel(4);
        open(R.id.store);
        RecyclerView shop = list(R.id.recycler);
        int buys = server.requests("/shop/buy");
        // The coin price is read before the buy, so the check below can expect 0.3 minus it.
        float price = game.getStore(3).getCoinPrice();
        // At level 4, Lv.3 is reached but not sold for score; Lv.5 is above the player's level.
        assertEquals("未解锁", rowText(shop, 2, R.id.action));
        assertFalse(row(shop, 4, R.id.action).isEnabled());
        row(shop, 2, R.id.action).performClick();
        // A coin buy goes through the server, so the house only appears once the answer is back.
        waitFor(() -> game.getHouse(0) != null);
        advance(100);
        assertEquals("3", server.lastParams("/shop/buy").get("level"));
        assertEquals(0.3 - price, points(), 0.0001);
        assertEquals(3, game.getHouse(0).getLevel());
        assertEquals(4, game.getLevel());

        UserInfo user = UserManager.getInstance(activity).getUserInfo();
        user.setPoints(0.01f);
        row(shop, 2, R.id.action).performClick();
        assertEquals("猪币不足", toast());

        user.setPoints(0.3f);
        // Twelve filled places make a full board, and the buy is refused before any request: the
        // count stays at one.
        game.restoreHouseStatus("1,1,1,1,1,1,1,1,1,1,1,1");
        row(shop, 2, R.id.action).performClick();
        assertEquals("你的猪屋满了，请合成或回收", toast());
        assertEquals(buys + 1, server.requests("/shop/buy"));

        // Frees the board, then buys twice more, the daily coin buy count going to 2 and then 3.
        game.restoreHouseStatus("-1,-1");
        for (int i = 2; i <= 3; i++) {
            final int count = i;
            row(shop, 2, R.id.action).performClick();
            waitFor(() -> game.getPointsBuyCount() == count);
            advance(100);
        }
        row(shop, 2, R.id.action).performClick();
        // A fourth coin buy is refused on the daily limit of 3, so three requests were sent in
        // all.
        assertEquals("每天只能使用猪币购买3次", toast());
        assertEquals(buys + 3, server.requests("/shop/buy"));
        shop.scrollToPosition(29);
        advance(100);
        assertEquals("Lv.30", rowText(shop, 29, R.id.level));
        assertFalse(row(shop, 29, R.id.action).isEnabled());
    }

    @Test
    public void taskClaimAddsScoreAndClaimedGoesLast() throws Exception {
        login();
        open(R.id.store);
        RecyclerView shop = list(R.id.recycler);
        // Five score buys, which the task list request then reports as buy=5.
        for (int i = 0; i < 5; i++) row(shop, 0, R.id.action).performClick();
        view(R.id.close).performClick();
        open(R.id.task);
        RecyclerView tasks = list(R.id.recycler);
        assertEquals("5", server.lastParams("/task/list").get("buy"));
        assertEquals("合成10次", rowText(tasks, 0, R.id.title));
        // The first daily task is not done yet, so its button is disabled.
        assertFalse(row(tasks, 0, R.id.action).isEnabled());
        TextView claim = row(tasks, 1, R.id.action);
        assertEquals("领取", claim.getText().toString());
        game.setOffline(true); // the pigs stop paying, so only the claim moves the score
        double score = game.getScore();
        claim.performClick();
        // The label switches to its pending text at once, then to claimed when the server answers,
        // and the button is marked selected.
        assertEquals("正在领取", claim.getText().toString());
        waitFor(() -> "已领取".equals(claim.getText().toString()));
        assertTrue(claim.isSelected());
        // The daily task with id 2 gives 2000 score.
        assertEquals(score + 2000, game.getScore(), 0.001);
        assertEquals("daily", server.lastParams("/task/claim").get("type"));
        assertEquals("2", server.lastParams("/task/claim").get("id"));

        // Opened again, the claimed task comes after the unfinished ones; game tasks keep the
        // server's order.
        view(R.id.close).performClick();
        open(R.id.task);
        tasks = list(R.id.recycler);
        assertEquals("回收3只小猪", rowText(tasks, 1, R.id.title));
        assertEquals("在商店购买5只小猪", rowText(tasks, 2, R.id.title));
        assertTrue(row(tasks, 2, R.id.action).isSelected());
        view(R.id.tab_game).performClick();
        advance(100);
        assertEquals("解锁2个新等级", rowText(tasks, 0, R.id.title));
        assertEquals("猪屋住满1次", rowText(tasks, 1, R.id.title));

        // The game tab tapped before the list arrives keeps showing game tasks.
        view(R.id.close).performClick();
        // Registered without recursion for the rest of the test. It taps the game tab as soon as
        // the next page's view exists, before the task list has come back.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment page, View view, Bundle state) {
                view.findViewById(R.id.tab_game).performClick();
            }
        }, false);
        open(R.id.task);
        tasks = list(R.id.recycler);
        assertEquals("解锁2个新等级", rowText(tasks, 0, R.id.title));
    }

    @Test
    public void workWithPointsRunsAloneAndIsClaimedThroughServer() throws Exception {
        login();
        open(R.id.work);
        RecyclerView works = list(R.id.list);
        // Starts the first work, which runs for about a minute.
        row(works, 0, R.id.button).performClick();
        advance(100);
        assertEquals("挣钱中", rowText(works, 0, R.id.button));
        assertEquals(R.mipmap.work_busy, pig());
        // Right after the start the timer reads 00:01:00 or a second or more below it.
        assertTrue(label(R.id.time).matches("00:(00:5\\d|01:00)"));
        // A second work can't start while one runs, and its button keeps its idle text.
        row(works, 1, R.id.button).performClick();
        assertEquals("正在工作中", toast());
        assertEquals("去挣钱", rowText(works, 1, R.id.button));

        // 61 s past its start, the one-minute work is over and waits to be claimed.
        restart(61000);
        open(R.id.work);
        works = list(R.id.list);
        TextView claim = row(works, 0, R.id.button);
        assertEquals("领奖励", claim.getText().toString());
        claim.performClick();
        assertEquals("领取中", claim.getText().toString());
        waitFor(() -> "去挣钱".equals(claim.getText().toString()));
        assertEquals("1", server.lastParams("/work/claim").get("id"));
        // The claim goes through the server and adds 0.01 to the starting 0.3 points.
        assertEquals(0.31, points(), 0.0001);
    }

    @Test
    public void workWithScoreEndsOnTheDoubledRewardPage() throws Exception {
        login();
        open(R.id.work);
        RecyclerView works = list(R.id.list);
        row(works, 1, R.id.button).performClick();
        // 121 s makes the second work finished as well.
        restart(121000);
        open(R.id.work);
        works = list(R.id.list);
        assertEquals("领奖励", rowText(works, 1, R.id.button));
        int claims = server.requests("/work/claim");
        row(works, 1, R.id.button).performClick();
        idle();
        assertTrue(top() instanceof RewardPageFragment);
        assertEquals("福气值翻倍 X2", label(R.id.button));
        assertEquals("恭喜获得奖励3000", label(R.id.title));
        // A score work claim asks nothing of the server; it goes straight to the reward page.
        assertEquals(claims, server.requests("/work/claim"));
        assertEquals("free", WorkContext.getInstance(activity).getCurrentId());

        playsOnFirstTap(top().getView(), R.id.button);
        advance(3000);
        double score = game.getScore();
        view(R.id.back).performClick();
        // The doubled reward is 2 × 3000, added after the video plays and back is tapped.
        assertEquals(score + 6000, game.getScore(), 0.01);
    }

    /** A running work goes on across a restart, ends by itself and stays claimable across another. */
    @Test
    public void workStateSurvivesRestarts() throws Exception {
        login();
        open(R.id.work);
        row(list(R.id.list), 0, R.id.button).performClick();
        // Moving the start back 55 s leaves up to five seconds of the minute to run, which the
        // timer pattern below expects.
        restart(55000);
        open(R.id.work);
        RecyclerView works = list(R.id.list);
        WorkContext work = WorkContext.getInstance(activity);
        assertTrue(work.isWorking());
        assertEquals(R.mipmap.work_busy, pig());
        assertTrue(label(R.id.time).matches("00:00:0[1-5]"));
        assertEquals("挣钱中", rowText(works, 0, R.id.button));
        row(works, 2, R.id.button).performClick();
        assertEquals("正在工作中", toast());

        // The end of the work is checked against the real clock, so the test sleeps out the
        // remaining time plus 50 ms, then advances a second for the timer to tick.
        Thread.sleep(work.getRemainingTime() + 50);
        advance(1000);
        assertEquals("00:00:00", label(R.id.time));
        assertEquals(R.mipmap.work_idle, pig());
        assertEquals("领奖励", rowText(works, 0, R.id.button));
        row(works, 2, R.id.button).performClick();
        // A finished but unclaimed work still blocks a new one.
        assertEquals("请先领取奖励", toast());

        // A restart without moving the start keeps the finished work claimable.
        restart(0);
        open(R.id.work);
        works = list(R.id.list);
        TextView claim = row(works, 0, R.id.button);
        assertEquals("领奖励", claim.getText().toString());
        claim.performClick();
        waitFor(() -> "去挣钱".equals(claim.getText().toString()));
        // After the claim, another restart shows the work as idle, not claimable again.
        restart(0);
        open(R.id.work);
        assertEquals("去挣钱", rowText(list(R.id.list), 0, R.id.button));
    }
}
