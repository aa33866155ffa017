/*
 * Drives the whole game through MainActivity under Robolectric. Each test launches the app,
 * usually logs in through the debug button, and then acts by tapping views, sending touches to the
 * 4 x 3 board and moving the main looper's clock. It checks GameContext, the header texts, toasts,
 * the top fragment and the requests counted by the local GameServer. Two clocks are in play:
 * advance moves the looper clock for timers and animations, while Thread.sleep moves the wall
 * clock that tap windows and real-time deadlines read.
 */
package net.caltano.tree;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.base.R;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.UnitUtils;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.SoundManager;
import net.caltano.conf.user.UserManager;
import net.caltano.tree.loading.LoadingFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameTest extends BaseAppTest {
    /**
     * Looked up on each call because setUpHost clears the singletons before every test, so a held
     * instance would go stale.
     */
    private GameContext game() {
        return GameContext.getInstance(activity);
    }

    private void login() throws Exception {
        launch();
        // Accepts the notice dialog that loading shows first, as the loading test does.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // One second of looper time lets loading finish and show the page with the agree box and
        // the debug login button.
        advance(1000);
        ((CheckBox) find(R.id.agree)).setChecked(true);
        find(R.id.debug_login).performClick();
        // The login is answered by the server through real network calls, so this polls rather
        // than advancing a fixed time.
        waitFor(() -> UserManager.getInstance(activity).isLoggedIn());
        // Frames then wait for the clock instead of moving it: pigs' animations overlap without end.
        ShadowChoreographer.setPaused(true);
        advance(500);
    }

    /** Taps the claim button; taps within 400 ms (wall clock) of the last one are dropped. */
    private void claim() throws InterruptedException {
        // The 400 ms window is read from the wall clock, which advance does not move, so a real
        // 410 ms sleep is needed to get past it.
        Thread.sleep(410);
        find(R.id.button_claim).performClick();
        // Lets the bought pig's animation and the header update run.
        advance(500);
    }

    private Fragment top() {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        // The activity adds each page on top, so the last fragment listed is the page on top.
        return pages.get(pages.size() - 1);
    }

    private String topName() {
        return top().getClass().getSimpleName();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go straight to the board, with coordinates relative to it and both event times
        // set to now.
        find(R.id.tree).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the pig of cell from (4 x 3 cells of 80 px) to x, y of the board. */
    private void drag(int from, float x, float y) {
        // Starts at the centre of the source cell. For example, cell 5 is column 5 % 4 = 1 and row
        // 5 / 4 = 1, giving (120, 120).
        touch(MotionEvent.ACTION_DOWN, from % 4 * 80 + 40, from / 4 * 80 + 40);
        touch(MotionEvent.ACTION_MOVE, x, y);
        // The drop is decided where the finger lifts, which here is the point of the move.
        touch(MotionEvent.ACTION_UP, x, y);
        advance(500);
    }

    private void drag(int from, int to) {
        // For example, cell 11 maps to (3 * 80 + 40, 2 * 80 + 40) = (280, 200).
        drag(from, to % 4 * 80 + 40, to / 4 * 80 + 40);
    }

    private String cellText(int cell) {
        // Only a bound cell has a holder; an unbound one gives null here and the test fails.
        View item = ((RecyclerView) find(R.id.tree)).findViewHolderForAdapterPosition(cell).itemView;
        return ((TextView) item.findViewById(R.id.level_text)).getText().toString();
    }

    private int level(int cell) {
        // An empty cell has no house and counts as level 0.
        return game().getHouse(cell) == null ? 0 : game().getHouse(cell).getLevel();
    }

    @Test
    public void loadingAsksPermissionsThenClimbsToOfflineCheck() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView progress = (TextView) find(R.id.progress);
        // Until the dialog is answered, loading stands at 5%.
        assertEquals("游戏加载中（5%）……", progress.getText().toString());
        dialog.findViewById(R.id.yes).performClick();
        assertArrayEquals(LoadingFragment.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Only the looper runs here, so the check_offline intent stays queued for the assertion
        // below instead of being taken by idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("游戏加载中（100%）……", progress.getText().toString());
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("target=check_offline"));
        // idle() now hands the link to MainActivity, which replaces the loading page.
        idle();
        assertFalse(top() instanceof LoadingFragment);
    }

    @Test
    public void loadingWithPhoneStateGrantedSkipsTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        launch();
        // The phone-state permission is already granted, so no dialog appears and loading runs on
        // its own.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(text(R.id.progress).startsWith("游戏加载中（"));
        advance(1000);
        assertFalse(top() instanceof LoadingFragment);
    }

    @Test
    public void loadingShowsTheNoticeOnlyADayAfterTheLastUpdate() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // A last update 23 hours ago is within a day, so no notice dialog is shown.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).setTimeUpdate(now - 23 * 3600);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        advance(1000);
        assertFalse(top() instanceof LoadingFragment);
        // setUpHost is not called, so the singletons survive and the next launch reads the changed
        // update time.
        controller.pause().stop().destroy();
        // 25 hours is past a day, so the dialog returns and loading waits at 5%.
        UserManager.getInstance(activity).setTimeUpdate(now - 25 * 3600);
        launch();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("游戏加载中（5%）……", text(R.id.progress));
    }

    @Test
    public void claimBuysIntoFreeSlotToastsWhenFullAndOffersScoreWhenShort() throws Exception {
        login();
        assertEquals("Lv.1", text(R.id.level));
        assertEquals("消耗100福气值", text(R.id.hint));
        double before = game().getScore();
        claim();
        assertEquals(1, level(0));
        assertEquals("1", cellText(0));
        assertNotNull(((ImageView) ((RecyclerView) find(R.id.tree)).getChildAt(0).findViewById(R.id.pig)).getDrawable());
        // The score is checked to within 16.5 either side of the 100 spent.
        assertEquals(before - 100, game().getScore(), 16.5);
        // The second pig costs 107, more than the first.
        assertEquals("消耗107福气值", text(R.id.hint));
        // Eleven more claims fill the rest of the 12 cells.
        for (int i = 1; i < 12; i++) {
            claim();
        }
        // -1 means no cell is empty.
        assertEquals(-1, game().findEmptyHouseIndex());
        claim();
        assertEquals("你的猪屋满了，请合成或回收", ShadowToast.getTextOfLatestToast());
        // 21 is less than the price, so the claim label changes to the free-score offer and
        // claiming opens the reward page.
        game().setScore(21);
        assertEquals("领取免费福气", text(R.id.level));
        claim();
        assertEquals("RewardPageFragment", topName());
    }

    @Test
    public void dragMergesEqualPigsAndLevelUpsReachHeaderAndServer() throws Exception {
        login();
        claim();
        claim();
        // The count is taken first so that the wait below accepts only a new level report.
        int reports = server.requests(ApiEndpoints.LEVEL);
        // The two level-1 pigs merge in the target cell and leave the source cell empty.
        drag(0, 1);
        assertEquals(0, level(0));
        assertEquals(2, level(1));
        assertEquals("当前等级：Lv.2 花花猪", text(R.id.level_text));
        waitFor(() -> server.requests(ApiEndpoints.LEVEL) > reports);
        assertEquals("2", server.lastParams(ApiEndpoints.LEVEL).get("level"));
        claim();
        claim();
        // The two new pigs went into the free cells 0 and 2, so this merge lands in cell 2, and
        // the box request must carry position 2.
        drag(0, 2);
        assertEquals(2, level(2));
        waitFor(() -> server.requests(ApiEndpoints.BOX) > 0 && "2".equals(server.lastParams(ApiEndpoints.BOX).get("position")));
    }

    @Test
    public void dragSwapsAndMovesPigs() throws Exception {
        login();
        claim();
        claim();
        drag(0, 1);
        claim();
        // A level-1 pig dropped on the level-2 pig swaps places with it.
        drag(0, 1);
        assertEquals(2, level(0));
        assertEquals(1, level(1));
        // Dropping on the empty cell 5 moves the pig there.
        drag(1, 5);
        assertEquals(0, level(1));
        assertEquals(1, level(5));
        assertEquals("1", cellText(5));
    }

    @Test
    public void dropPointPicksCellOfFourByThreeSellsBelowCancelsAbove() throws Exception {
        login();
        claim();
        touch(MotionEvent.ACTION_DOWN, 40, 40);
        // Pressing a pig turns the claim area into the sell offer, 50 for level 1, half its price
        // of 100.
        assertEquals("立即回收", text(R.id.level));
        assertEquals("可回收50福气值", text(R.id.hint));
        // Released at the top edge of its own cell, the pig stays and the label comes back.
        touch(MotionEvent.ACTION_UP, 40, 0);
        assertEquals(1, level(0));
        assertEquals("Lv.1", text(R.id.level));
        // x 79 is still cell 0, because cell 1 starts at x 80.
        drag(0, 79, 1);
        assertEquals(1, level(0));
        // (80, 79) is the first pixel of cell 1.
        drag(0, 80, 79);
        assertEquals(1, level(1));
        // (319, 239) is the last pixel of the 320 x 240 grid, which is cell 11.
        drag(1, 319, 239);
        assertEquals(1, level(11));
        // y 240 lies just below the grid but does not sell.
        drag(11, 100, 240);
        assertEquals(1, level(11));
        // Right of the grid, at the height of its middle row.
        drag(11, 330, 120);
        assertEquals(1, level(11));
        double before = game().getScore();
        touch(MotionEvent.ACTION_DOWN, 280, 200);
        // A press and a lift at y 241, with no move in between, sell the pig and add its 50.
        touch(MotionEvent.ACTION_UP, 100, 241);
        assertEquals(0, level(11));
        assertEquals(before + 50, game().getScore(), 0.001);
    }

    @Test
    public void headerShowsLevelScoreRateCoinsAndAvatar() throws Exception {
        login();
        assertEquals("当前等级：Lv.1 小猪仔", text(R.id.level_text));
        assertEquals(UnitUtils.formatCount(game().getScore()), text(R.id.gold));
        // With no pigs the rate is 0; one level-1 pig makes it 3 per second.
        assertEquals("0/秒", text(R.id.speed));
        assertEquals("猪币: 3000", text(R.id.points));
        claim();
        assertEquals(UnitUtils.formatCount(game().getScore()), text(R.id.gold));
        assertEquals("3/秒", text(R.id.speed));
        String pic = "http://127.0.0.1:" + server.port() + "/avatar.png";
        UserManager.getInstance(activity).getUserInfo().setProfilePic(pic);
        // The singletons are kept, so the next launch reads the stored picture link and fetches it
        // from the server.
        controller.pause().stop().destroy();
        launch();
        waitFor(() -> server.requests("/avatar.png") > 0);
    }

    private MediaPlayer clip(String name) throws Exception {
        // Reads SoundManager's private field named after the clip plus "Player", through
        // reflection.
        java.lang.reflect.Field field = SoundManager.class.getDeclaredField(name + "Player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(SoundManager.getInstance(activity));
    }

    @Test
    public void soundToggleSwitchesMusicAndEffects() throws Exception {
        login();
        for (String name : new String[]{"bgm", "buy", "score", "level", "combine", "points"}) {
            assertNotNull(clip(name));
        }
        assertTrue(find(R.id.sound).isSelected());
        assertTrue(clip("bgm").isPlaying());
        find(R.id.sound).performClick();
        assertFalse(find(R.id.sound).isSelected());
        assertFalse(clip("bgm").isPlaying());
        assertFalse(UserManager.getInstance(activity).isSoundEnabled());
        claim();
        // While sound is off, the buy clip stays silent.
        assertFalse(clip("buy").isPlaying());
        // The looper clock is paused, so real time is slept before the sound button is tapped
        // again.
        Thread.sleep(210);
        find(R.id.sound).performClick();
        assertTrue(clip("bgm").isPlaying());
        claim();
        assertTrue(clip("buy").isPlaying());
    }

    @Test
    public void dockOpensTasksAndShop() throws Exception {
        login();
        View store = find(R.id.store);
        find(R.id.task).performClick();
        // The link reaches MainActivity in the first step, its page is added in the next.
        advance(100);
        advance(100);
        assertEquals("TaskFragment", topName());
        // Real time passes between the two dock taps, which advance does not provide.
        Thread.sleep(210);
        store.performClick();
        advance(100);
        advance(100);
        assertEquals("ShopFragment", topName());
    }

    @Test
    public void backTwiceWithinTheWindowLeaves() throws Exception {
        login();
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // 2.3 s of wall clock outlasts the exit window, so the next press only shows the toast
        // again.
        Thread.sleep(2300);
        // Clearing the toasts makes the assertion below prove that a new toast was shown.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineIncomeDialogAfterTenMinutesAway() throws Exception {
        login();
        claim();
        controller.pause();
        advance(10);
        assertTrue(game().isOffline());
        // Moves the stored leave time 11 minutes back, past the ten-minute threshold, instead of
        // waiting that long.
        game().put("time_offline", game().getInt("time_offline", 0) - 11 * 60);
        controller.resume();
        advance(200);
        assertEquals("RewardDialogFragment", topName());
        assertEquals("您有一份离线收益", ((TextView) top().getView().findViewById(R.id.title)).getText().toString());
        assertFalse(game().isOffline());
    }

    @Test
    public void pigsPayTheirScoreEachIntervalWhichTheAccelerateLinkShortens() throws Exception {
        login();
        claim();
        advance(5000);
        double before = game().getScore();
        // Over one five-second interval, the score rises by exactly the one pig's score.
        advance(5000);
        assertEquals(game().getHouse(0).getScore(), game().getScore() - before, 0.001);
        // The link's 8 s run on the wall clock, so end marks when the acceleration runs out.
        long end = System.currentTimeMillis() + 8000;
        DeepLinkHandler.handleLink(activity, "gytree://action?target=accelerate&time=8", "server");
        advance(5000);
        // While accelerated, the rate shows 16 per second and the pig pays every second.
        assertEquals("16/秒", text(R.id.speed));
        before = game().getScore();
        advance(1000);
        assertEquals(game().getHouse(0).getScore(), game().getScore() - before, 0.001);
        // Sleeps out the real remainder of the 8 s, after which the rate falls back to 3 per
        // second.
        Thread.sleep(end - System.currentTimeMillis());
        advance(1000);
        assertEquals("3/秒", text(R.id.speed));
    }

    @Test
    public void checkOfflineNeedsMoreThanTenMinutesAndCapsAtTwoHours() {
        launch();
        GameContext g = game();
        int now = (int) (System.currentTimeMillis() / 1000);
        // 599 s is under ten minutes, while 605 s is over.
        g.put("time_offline", now - 599);
        assertFalse(g.checkOffline());
        g.put("time_offline", now - 605);
        assertTrue(g.checkOffline());
        assertTrue(g.getOfflineSeconds() >= 605 && g.getOfflineSeconds() < 610);
        g.put("time_offline", now - 3 * 3600);
        assertTrue(g.checkOffline());
        // Three hours away pays for at most 7200 s, which is two hours.
        assertEquals(7200, g.getOfflineSeconds());
    }

    @Test
    public void buyableLevelsAndBestLevel() {
        launch();
        GameContext g = game();
        // Each row is {highest level, level asked, 1 if buyable}: highest 2 or 3 allows level 1, 5
        // allows up to 2, and 8 up to 4.
        int[][] cases = {{2, 1, 1}, {2, 2, 0}, {3, 1, 1}, {3, 2, 0}, {5, 2, 1}, {5, 3, 0}, {8, 4, 1}, {8, 5, 0}, {8, 1, 1}};
        for (int[] c : cases) {
            g.setLevel(c[0]);
            assertEquals("max " + c[0] + " level " + c[1], c[2] == 1, g.isLevelAvailable(c[1]));
        }
        g.setLevel(5);
        assertEquals(1, g.getBestLevel());
        // At highest 5, owning 40 of level 1 lifts the best level from 1 to 2; at highest 10 it
        // starts at 3, and 5 of level 3 lift it to 4.
        g.getStore(1).setCount(40);
        assertEquals(2, g.getBestLevel());
        g.setLevel(10);
        assertEquals(3, g.getBestLevel());
        g.getStore(3).setCount(5);
        assertEquals(4, g.getBestLevel());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void claimLabelsDrawTheirStroke() throws Exception {
        login();
        TextView label = (TextView) find(R.id.level);
        assertTrue(label instanceof net.caltano.view.StrokeTextView);
        // Native graphics mode makes the label really paint into this bitmap of its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int outer = 0;
        // Counts pixels of exactly that ARGB value; more than ten of them show that the stroke was
        // drawn.
        for (int pixel : pixels) {
            outer += pixel == 0xFF8D4A00 ? 1 : 0;
        }
        assertTrue("stroke pixels " + outer, outer > 10);
    }
}
