/*
 * Launches the app with no user logged in and checks that the login page is shown: the agree box
 * is a checkbox, the login buttons are visible, debug login exists, and no tree shows.
 */
package net.caltano.tree;

import android.widget.CheckBox;

import net.caltano.base.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends BaseAppTest {
    @Test
    public void newUserSeesLoginPage() {
        launch();
        assertTrue(find(R.id.agree) instanceof CheckBox);
        assertTrue(find(R.id.button).isShown());
        assertTrue(find(R.id.phone).isShown());
        assertTrue(find(R.id.qq).isShown());
        assertTrue(find(R.id.alipay).isShown());
        assertNotNull(find(R.id.debug_login));
        // The tree view may be missing from this layout, so a null lookup also counts as not
        // shown.
        assertFalse(find(R.id.tree) != null && find(R.id.tree).isShown());
    }
}
