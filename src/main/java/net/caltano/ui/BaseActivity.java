package net.caltano.ui;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.caltano.conf.alert.AlertDialogHelper;
import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.alert.RewardInfo;
import net.caltano.conf.alert.ToastInfo;

/**
 * Hosts the pages in the container of activity_main. The first page is the root; every other page
 * is put on top of it and leaves with close() or a back press. The static helpers act on the
 * resumed activity and do nothing when there is none.
 */
public class BaseActivity extends FragmentActivity {
    protected static BaseActivity current;

    private List<Fragment> pages = new ArrayList<>();

    public static BaseActivity currentActivity() {
        return current;
    }

    public static void showToast(String msg) {
        if (current != null) {
            Toast.makeText(current, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(ToastInfo info) {
        showToast(info.getMsg());
    }

    public static void showMessage(String msg) {
        showToast(msg);
    }

    public static void showDialog(DialogInfo info) {
        if (current != null) {
            current.showInfoDialog(info);
        }
    }

    public static void showReward(RewardInfo info, String from) {
        if (current != null) {
            current.handleReward(info, from);
        }
    }

    /**
     * Hands a link to the current activity's handleUri. Returns false when there is no activity.
     */
    public static boolean dispatchUri(Uri uri, String from) {
        if (current != null) {
            current.handleUri(uri, from);
            return true;
        }
        return false;
    }

    public static void resumeCurrent() {
        if (current != null) {
            current.onResumeCurrent();
        }
    }

    public static void showFragment(Fragment fragment) {
        if (current != null) {
            current.pushFragment(fragment);
        }
    }

    public static void replaceFragment(Fragment fragment) {
        showFragment(fragment);
    }

    public static void showRewardPage(Fragment fragment) {
        showFragment(fragment);
    }

    /**
     * Makes the fragment the root page, removing every page shown before.
     */
    public void addSupportFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(net.caltano.base.R.id.container, fragment)
                .commitAllowingStateLoss();
        pages.clear();
        pages.add(fragment);
    }

    /**
     * Puts the fragment on top of the pages shown.
     */
    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(net.caltano.base.R.id.container, fragment)
                .commitAllowingStateLoss();
        pages.add(fragment);
    }

    public void addFragment(Fragment fragment) {
        pushFragment(fragment);
    }

    /**
     * Removes a page put on top; the root page stays and gives false.
     */
    boolean removeFragment(Fragment fragment) {
        if (pages.indexOf(fragment) > 0) {
            pages.remove(fragment);
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    protected void showInfoDialog(DialogInfo info) {
        new AlertDialogHelper(info).create(this).show();
    }

    protected void handleReward(RewardInfo info, String from) {
    }

    protected void handleUri(Uri uri, String from) {
    }

    /**
     * Called by resumeCurrent after a dialog closes; nothing to redo by default.
     */
    protected void onResumeCurrent() {
    }

    /**
     * The top page decides; when it does not take the press (the root page), the activity finishes.
     */
    @Override
    public void onBackPressed() {
        Fragment top = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        if (!(top instanceof BaseFragment) || !((BaseFragment) top).handleBack()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
    }
}
