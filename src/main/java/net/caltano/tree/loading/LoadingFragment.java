/*
 * Shows a loading screen whose percentage climbs through a Handler loop, then closes and launches
 * the offline-check action. The loop is message 1, rescheduled every 10 ms. It starts at once
 * unless the privacy dialog is shown, in which case the dialog button requests the permissions and
 * starts it. Message 2 is sent 100 ms after view creation and does one-time setup: it reports the
 * level, gets the plugin loader and prefills a reward ad.
 */
package net.caltano.tree.loading;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.plugin.loader.PluginLoader;

import net.caltano.ads.conf.AdSpot;
import net.caltano.conf.alert.AppDialog;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.tree.MainActivity;
import net.caltano.tree.R;
import net.caltano.ui.BaseFragment;

public class LoadingFragment extends BaseFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Handler.Callback {
    /**
     * Requested together when the privacy dialog's button is pressed.
     */
    public static final String[] PERMISSIONS = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.INTERNET",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };
    /**
     * Percent shown; starts at 0, or at 5 when the dialog path is taken.
     */
    private int progress;
    private TextView progressText;
    private Handler handler;
    private AppDialog privacyDialog;

    public LoadingFragment() {
    }

    private void showPrivacyDialog() {
        AppDialog.Builder builder = new AppDialog.Builder(getHostContext());
        builder.setTitle("个人信息保护指引");
        builder.setPositiveButton("我知道了", this);
        // An outside tap cannot close the dialog, so the button is the way to start loading.
        builder.setCanceledOnTouchOutside(false);
        builder.setMessage("请充分阅读并理解：\n《用户协议》及《隐私政策》\n\n" +
                "1、仅在浏览时，为保障服务所需，我们会申请系统权限收集设备信息，日志信息，用于信息推送和安全风控；\n" +
                "2、所有敏感权限均不会默认开启，只有经过明确授权才会为实现功能或服务时使用，你均可以拒绝且不影响使用。");
        builder.setCancelListener(this);
        privacyDialog = builder.create();
        privacyDialog.show();
    }

    private void updateProgress(int percent) {
        progressText.setText("游戏加载中（" + percent + "%）……");
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_loading;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler(this);
        progressText = (TextView) view.findViewById(R.id.progress);
        progressText.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The dialog appears only if the last user update is over 24 h (86,400 s) old and
        // phone-state permission is missing. Progress then starts at 5 and the loop waits for the
        // button.
        if (UserManager.getInstance(getHostContext()).getTimeUpdate() + 24 * 3600 < System.currentTimeMillis() / 1000 &&
                ContextCompat.checkSelfPermission(getHostContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            progress = 5;
            updateProgress(progress);
            showPrivacyDialog();
        } else {
            handler.sendEmptyMessageDelayed(1, 10L);
        }
        handler.sendEmptyMessageDelayed(2, 100);
    }

    public void initUserData() {
        UserRequest request = new UserRequest(getHostContext());
        request.reportLevelIfLoggedIn();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // Shows the value before stepping by 3: from 0 it shows 0, 3, … 99, then 102
                // exceeds 100 and the final tick shows 100. From 5 it shows up to 98, then 101
                // triggers the close.
                if (progress <= 100) {
                    updateProgress(progress);
                    progress += 3;
                } else {
                    updateProgress(100);
                    // No reschedule follows the close, so the loop ends on this tick.
                    close();
                    DeepLinkHandler.launchAction(getHostContext(), "check_offline");
                    // Closed: the loop stops here.
                    break;
                }
                handler.sendEmptyMessageDelayed(1, 10L);
                break;
            }
            case 2: {
                initUserData();
                PluginLoader.getInstance(getHostContext());
                try {
                    // Any exception from prefilling the ad is caught and ignored, so loading goes
                    // on without it.
                    AdSpot.getInstance(getHostContext(), "reward", "dialog").pollAdAndRefill(true);
                } catch (Exception e) {

                }
                break;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getHostActivity();
        // Falls back to the current main activity when the fragment has no host activity; the loop
        // then starts without waiting for the permission answer.
        ActivityCompat.requestPermissions((activity == null ? MainActivity.currentMainActivity() : activity), PERMISSIONS, 0);
        handler.sendEmptyMessageDelayed(1, 10L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the progress loop so no tick updates the view or closes after destruction; the
        // dialog is dismissed too, since it may still be showing.
        handler.removeMessages(1);
        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
    }
}
