package net.caltano.tree;

import android.support.v4.app.Fragment;
import android.widget.CheckBox;

import net.caltano.base.R;
import net.caltano.conf.user.UserManager;

import org.junit.Test;

import java.util.List;

public class UserCenterTest extends BaseAppTest {

    private void login() throws Exception {
        launch();
        CheckBox agree = (CheckBox) find(R.id.agree);
        if (!agree.isChecked()) {
            agree.performClick();
        }
        find(R.id.debug_login).performClick();
        waitFor(() -> UserManager.getInstance(activity).isLoggedIn());
        idle();
    }

    private Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void explore() throws Exception {
        login();
        System.out.println("TOP " + activity.getSupportFragmentManager().getFragments());
        controller.pause().stop().destroy();
        launch();
        System.out.println("TOP " + activity.getSupportFragmentManager().getFragments());
        find(2131689813).performClick();
        idle();
        System.out.println("TOP " + activity.getSupportFragmentManager().getFragments());
        System.out.println("name=" + text(2131689777) + " id=" + text(2131689778) + " pts=" + text(2131689766) + " money=" + text(2131689780));
        System.out.println("adpanel=" + find(2131689785).getVisibility());
        advance(3000);
        System.out.println("adpanel=" + find(2131689785).getVisibility());
    }
}
