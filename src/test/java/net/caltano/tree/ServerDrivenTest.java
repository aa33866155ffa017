package net.caltano.tree;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;

import net.caltano.base.R;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;

public class ServerDrivenTest extends BaseAppTest {
    private void login() throws Exception {
        launch();
        CheckBox agree = (CheckBox) find(R.id.agree);
        if (!agree.isChecked()) agree.setChecked(true);
        find(R.id.debug_login).performClick();
        waitFor(() -> UserManager.getInstance(activity).isLoggedIn());
        idle();
    }

    private void link(String target) {
        DeepLinkHandler.handleAction(activity, target);
        idle();
    }

    private Fragment top() {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1);
    }

    private static final String[] PATHS = {"/update", "/report/game", "/report/event", "/report/screen",
            "/user/level", "/level", "/config", "/task/list", "/reward/spot", "/reward/box", "/user/history",
            "/user/login", "/user/bind", "/withdraw/items", "/withdraw/records", "/accelerate"};

    /** Lets the requests the app has sent reach the server and their answers come back. */
    private void settle() throws Exception {
        int last = -1, count = 0;
        for (int same = 0; same < 3; ) {
            Thread.sleep(100);
            idle();
            count = 0;
            for (String path : PATHS) count += server.requests(path);
            same = count == last ? same + 1 : 0;
            last = count;
        }
    }

    private void answer(String key, Object value) throws Exception {
        settle();
        java.lang.reflect.Field f = server.getClass().getDeclaredField("requestCounts");
        f.setAccessible(true);
        System.out.println("COUNTS " + f.get(server));
        int before = server.requests("/config");
        server.queue(key, value);
        new UserRequest(activity).requestConfig();
        waitFor(() -> server.requests("/config") > before);
        idle();
    }

    @Test
    public void scratch() throws Exception {
        login();
        System.out.println("FRAGS " + activity.getSupportFragmentManager().getFragments());
        answer("user", server.user(UserManager.getInstance(activity).getUserInfo().getUid()).put("points", 12.5));
        System.out.println("POINTS " + text(R.id.points));
        answer("toast", new JSONObject().put("msg", "hello"));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        answer("cmd", "gytree://action?target=withdraw");
        System.out.println("TOP " + top());
        answer("dialog", new JSONObject().put("title", "T").put("msg", "M").put("ok", "OK").put("cancel", "NO")
            .put("onOk", "gytree://action?target=points").put("onCancel", "gytree://action?target=about"));
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d != null && d.isShowing()));
        d.findViewById(R.id.yes).performClick();
        idle();
        System.out.println("TOP " + top());
        System.out.println("before reward");
        answer("reward", new JSONObject().put("type", "score").put("score", 100).put("title", "x"));
        System.out.println("TOP " + top());
        answer("game_status", new JSONObject().put("game_level", 3).put("game_score", 1234.0).put("game_house", "2,-1,3,-1,-1,-1,-1,-1,-1,-1,-1,-1").put("game_store", "4,5,6"));
        GameContext g = GameContext.getInstance(activity);
        System.out.println("GAME " + g.getLevel() + " " + g.getScore() + " " + g.serializeHouses() + " " + g.serializeStores());
    }
}
