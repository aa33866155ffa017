package net.caltano.tree;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.caltano.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the Android host would: one stand-in game server for all tests, the clips known
 * to Robolectric's media player, fresh singletons per test, and the gytree:// intents the app starts
 * handed back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseAppTest {
    protected static GameServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Classes whose static singletons must not leak from one test into the next. */
    private static final String[] SINGLETONS = {
            "net.caltano.conf.game.GameContext", "net.caltano.conf.user.UserManager",
            "net.caltano.ads.conf.AdsContext", "net.caltano.tree.timer.WorkContext",
            "net.caltano.conf.game.SoundManager", "net.caltano.tree.popup.RewardPopupManager",
            "net.caltano.tree.ads.InstallMonitor", "net.caltano.openid.QqLogin",
            "net.caltano.openid.WxLogin", "net.caltano.openid.AliPayLogin",
            "net.caltano.game.reward.RewardHandler", "net.caltano.check.screen.ScreenCheckManager",
            "com.wsadx.sdk.server.InstallReceiver", "com.plugin.loader.PluginLoader"};

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = GameServer.start(0);
            System.setProperty("caltano.api", "http://127.0.0.1:" + server.port());
        }
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field cache = Class.forName("net.caltano.ads.conf.AdSpot").getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new java.util.HashMap<>());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDownHost() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts MainActivity as the launcher does and lets its first messages run. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Ends the app and starts it again as a new process does: the singletons go, what it stored stays. */
    protected void relaunch() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        setUpHost();
        launch();
    }

    /** Runs what is due on the main looper and hands gytree:// intents back to MainActivity. */
    protected void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                return;
            }
            if (intent.getData() != null && "gytree".equals(intent.getData().getScheme()) && controller != null) {
                controller.newIntent(intent);
            }
        }
    }

    /** Waits for the server's answers (AQuery calls back on the main looper), failing after 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Lets the main looper's clock run ahead, e.g. for timers and countdowns. */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    /** Taps the video button of a reward page or dialog once, comes back from the video and waits for the reward it reports. */
    protected void playsOnFirstTap(View page, int button) throws Exception {
        int spots = server.requests("/reward/spot");
        page.findViewById(button).performClick();
        idle();
        controller.pause().resume();
        waitFor(() -> server.requests("/reward/spot") == spots + 1);
    }

    protected View find(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }
}
