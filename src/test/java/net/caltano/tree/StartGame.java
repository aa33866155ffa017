package net.caltano.tree;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import net.caltano.base.R;
import net.caltano.conf.user.UserManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the stand-in game server and MainActivity launched as the Android host
 * launches it. It prints what the screen shows and saves it under target/, then logs a new user in
 * by phone as a player would and shows the game page. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartGame extends BaseAppTest {
    @Test
    public void start() throws Exception {
        launch();
        show("loading");
        // The loading page's privacy dialog, the first one shown (an update offer may come later).
        ShadowDialog.getShownDialogs().get(0).findViewById(R.id.yes).performClick();
        advance(2000);
        show("login");

        String phone = "13800138000";
        ((CheckBox) find(R.id.agree)).setChecked(true);
        find(R.id.phone).performClick();
        idle();
        ((EditText) top(R.id.phone)).setText(phone);
        top(R.id.send_code).performClick();
        waitFor(() -> server.lastSmsCode(phone) != null);
        ((EditText) top(R.id.code)).setText(server.lastSmsCode(phone));
        top(R.id.submit).performClick();
        waitFor(() -> UserManager.getInstance(activity).isLoggedIn());
        advance(2000);
        show("game");
    }

    /** Finds the view in the page on top, as a player sees it. */
    private View top(int id) {
        java.util.List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1).getView().findViewById(id);
    }

    private void show(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " page shows:");
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== and a dialog:");
            print(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
