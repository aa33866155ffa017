/*
 * Login screen offering debug, phone, QqLogin, WxLogin and AliPayLogin sign-in, all gated on an
 * agreement checkbox. The loggingIn flag blocks repeated taps; it is cleared by onLoginResult or
 * by message 0, which every gated tap schedules three seconds later. A third-party result becomes
 * an openid login request. The phone button opens PhoneLoginFragment instead.
 */
package net.caltano.tree.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import net.caltano.base.R;
import net.caltano.conf.AppConfig;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.update.UpdateManager;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.openid.AliPayLogin;
import net.caltano.openid.OpenIdCallback;
import net.caltano.openid.QqLogin;
import net.caltano.openid.WxLogin;
import net.caltano.tree.MainActivity;
import net.caltano.ui.BaseFragment;

public class LoginFragment extends BaseFragment implements Handler.Callback, View.OnClickListener, OpenIdCallback {

    private Handler handler;
    private boolean loggingIn;
    private CheckBox agreeCheck;
    private UserManager userManager;

    public LoginFragment() {
        // Created with this fragment as its callback, so delayed messages come back to
        // handleMessage on the looper of the thread that constructs the fragment.
        handler = new Handler(this);
        loggingIn = false;
    }

    @Override
    protected int getLayoutRes() {
        return 2130968634;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userManager = UserManager.getInstance(getContext());
        if (AppConfig.debugFlag) {
            view.findViewById(2131689769).setOnClickListener(this);
        } else {
            view.findViewById(2131689769).setVisibility(View.GONE);
        }
        handler.sendEmptyMessageDelayed(1, 1000);
        view.findViewById(2131689765).setOnClickListener(this);
        view.findViewById(2131689760).setOnClickListener(this);
        view.findViewById(2131689771).setOnClickListener(this);
        view.findViewById(2131689772).setOnClickListener(this);
        view.findViewById(R.id.alipay).setOnClickListener(this);
        view.findViewById(2131689743).setOnClickListener(this);
        view.findViewById(2131689742).setOnClickListener(this);
        agreeCheck = (CheckBox) view.findViewById(2131689770);
        // The checkbox starts ticked when video is enabled for the user; otherwise the user must
        // tick it before any login button works.
        if (userManager.isVideoEnabled()) {
            agreeCheck.setChecked(true);
        }

        // 检查更新
        if (userManager.getTimeUpdate() <= 0) {
            new UpdateManager(view.getContext()).checkUpdate();
        }
    }

    @Override
    public void onLoginResult(String platform, String openid, String token) {
        loggingIn = false;
        // Failure requires both values to be null. The debug path passes a uuid with a null token
        // and still goes on to the openid request.
        if (openid == null && token == null) {
            showToast("登录失败");
        } else {
            UserRequest request = new UserRequest(getContext());
            request.loginByOpenId(platform, openid, token);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Frees the lock set by a login tap. Returning false lets the Handler's own
                // handleMessage also run, which does nothing for a plain Handler.
                loggingIn = false;
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The agreement and privacy links work even when the checkbox is unticked; every other
        // button needs it ticked.
        if (v.getId() == 2131689743 || v.getId() == 2131689742) {
            int id = v.getId();
            if (id == 2131689743) {
                DeepLinkHandler.handleAction(v.getContext(), "user_agreement");
            } else if (id == 2131689742) {
                DeepLinkHandler.handleAction(v.getContext(), "privacy");
            }
        } else if (agreeCheck.isChecked()) {
            // 阅读并同意相关协议，进行登录。
            int id = v.getId();
            // A tap while the flag is set only shows a toast, but it still schedules another
            // release below.
            if (loggingIn) {
                showToast("正在登录中...");
            } else if (id == 2131689769) {
                // Debug login with the device uuid
                loggingIn = true;
                onLoginResult("uuid", userManager.getUuid(), null);
            } else if (id == 2131689760) {
                MainActivity.showFragment(new PhoneLoginFragment());
            } else if (id == 2131689771) {
                loggingIn = true;
                QqLogin qqLogin = QqLogin.getInstance(v.getContext(), AppConfig.qqAppId);
                qqLogin.login(this, this);
            } else if (id == 2131689772 || id == 2131689765) {
                loggingIn = true;
                WxLogin wxLogin = WxLogin.init(v.getContext(), AppConfig.wechatAppId);
                wxLogin.login(this);
            } else if (id == R.id.alipay) {                // 支付宝登录验证
                AliPayLogin aliPayLogin = AliPayLogin.getInstance();
                aliPayLogin.login(getActivity(), this);
            }
            // Release the login lock after a timeout
            handler.sendEmptyMessageDelayed(0, 3000);
        } else {
            showToast("请认真阅读并同意“用户协议”和“隐私政策”");
        }
    }
}
