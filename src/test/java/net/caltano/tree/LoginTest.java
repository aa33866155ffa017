/*
 * Robolectric tests that drive the login page through each way in (debug id, phone with a texted
 * code, WeChat, QQ and Alipay) and check the outcome against the test server's recorded requests
 * and stored users. Every login test first passes the privacy notice through launchToLoginPage,
 * usually ticking the agreement box through launchAgreed. It then taps a button and hands off to
 * assertLoggedIn, which waits for the stored login and compares the type sent to /user/login and
 * the stored username with the server's record. The negative tests instead sample server request
 * counts before and after the taps, to prove that nothing was sent.
 */
package net.caltano.tree;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import net.caltano.base.R;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.user.UserInfo;
import net.caltano.conf.user.UserManager;
import net.caltano.openid.activity.WXEntryActivity;
import net.caltano.tree.user.LoginFragment;
import net.caltano.tree.user.PhoneLoginFragment;
import net.caltano.ui.UrlFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends BaseAppTest {
    /**
     * Expected toast for any login tap while the agreement box is unticked; it is compared
     * exactly, so it must match the app's string character for character.
     */
    private static final String AGREE_TOAST = "请认真阅读并同意“用户协议”和“隐私政策”";

    @Test
    public void debugLoginByUuid() throws Exception {
        launchAgreed();
        find(R.id.debug_login).performClick();
        assertLoggedIn("uuid");
        // The debug login sends the device uuid held by the user manager as its openid, so the
        // last login request's openid must equal it.
        assertEquals(UserManager.getInstance(activity).getUuid(), server.lastParams("/user/login").get("openid"));
    }

    /** The README's start: a new user logs in by phone with the code the server texted. */
    @Test
    public void phoneLoginWithSmsCode() throws Exception {
        String phone = "13900000001";
        View page = openPhonePage();
        ((EditText) page.findViewById(R.id.phone)).setText(phone);
        page.findViewById(R.id.send_code).performClick();
        // The code is read from the server only after the sent toast appears; reading it earlier
        // could return null or an older code for this phone.
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) page.findViewById(R.id.code)).setText(server.lastSmsCode(phone));
        page.findViewById(R.id.submit).performClick();
        assertEquals(phone, assertLoggedIn("phone").getPhone());
    }

    @Test
    public void badPhoneInput() throws Exception {
        String phone = "13900000002";
        View page = openPhonePage();
        EditText phoneInput = (EditText) page.findViewById(R.id.phone);
        EditText codeInput = (EditText) page.findViewById(R.id.code);
        // Sum of SMS and login requests before the bad inputs; the equality check after them
        // proves that no invalid input reached the server.
        int sent = server.requests("/user/sms") + server.requests("/user/login");
        // A 7-digit number fails the 11-digit check on both the send and the submit button, so
        // neither one makes a request.
        phoneInput.setText("1390000");
        codeInput.setText("1234");
        page.findViewById(R.id.send_code).performClick();
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.submit).performClick();
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        phoneInput.setText(phone);
        // With a valid phone, a 2-digit code fails the 4-digit check before any request is made.
        codeInput.setText("12");
        page.findViewById(R.id.submit).performClick();
        assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.requests("/user/sms") + server.requests("/user/login"));

        // A code the server did not send is refused and nobody logs in.
        page.findViewById(R.id.send_code).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Picks a 4-digit code that is sure to differ from the one sent: 0000, unless 0000 was
        // sent, in which case 1111.
        codeInput.setText(server.lastSmsCode(phone).equals("0000") ? "1111" : "0000");
        page.findViewById(R.id.submit).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserManager.getInstance(activity).isLoggedIn());
        // The phone page stays shown after the refusal, so the user can try again.
        assertTrue(page.isShown());
    }

    @Test
    public void wechatLogin() throws Exception {
        launchAgreed();
        // WeChat coming back to a process that never started its login is dropped.
        Robolectric.buildActivity(WXEntryActivity.class).setup().newIntent(new Intent());
        find(R.id.wechat).performClick();
        // The WeChat tap starts an activity instead of calling the server; this captures that
        // intent so the test can play WeChat's answer back.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // WeChat answers <package>.wxapi.WXEntryActivity, the manifest's alias of the app's class.
        assertEquals("net.caltano.tree.wxapi.WXEntryActivity", intent.getComponent().getClassName());
        // targetActivity shows that the alias resolves to the app's own WXEntryActivity class.
        assertEquals(WXEntryActivity.class.getName(),
                activity.getPackageManager().getActivityInfo(intent.getComponent(), 0).targetActivity);
        // Building the entry activity with the captured intent delivers the answer, and the
        // activity is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
        UserInfo user = assertLoggedIn("wechat");
        // The token sent to login must be the one carried in the answer's token extra.
        assertEquals(intent.getStringExtra("_wxapi_sendauth_resp_token"), server.lastParams("/user/login").get("token"));
        // With no nickname given, the stored WeChat name is a fixed prefix followed by the uid,
        // for example the prefix plus 42 for uid 42.
        assertEquals("微信用户" + user.getUid(), user.getWechatName());
    }

    @Test
    public void qqLogin() throws Exception {
        launchAgreed();
        find(R.id.qq).performClick();
        assertLoggedIn("qq");
        assertNotNull(server.lastParams("/user/login").get("openid"));
        assertNotNull(server.lastParams("/user/login").get("token"));
    }

    @Test
    public void alipayLogin() throws Exception {
        launchAgreed();
        // A failed auth info request is a failed login, and the next tap may try again.
        server.refuseNext(ApiEndpoints.URL_ALIPAY_AUTH);
        find(R.id.alipay).performClick();
        waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        // Counted after the failed attempt, so the retry must add exactly one auth request.
        int auths = server.requests(ApiEndpoints.URL_ALIPAY_AUTH);
        find(R.id.alipay).performClick();
        UserInfo user = assertLoggedIn("alipay");
        assertEquals(auths + 1, server.requests(ApiEndpoints.URL_ALIPAY_AUTH));
        // The Alipay token passed on to login is 32 characters long.
        assertEquals(32, server.lastParams("/user/login").get("token").length());
        assertEquals("支付宝用户" + user.getUid(), user.getAlipayName());
    }

    /** WeChat answers a denied login without a code: no id and no token is a failed login. */
    @Test
    public void failedLoginAndLoginLock() throws Exception {
        launchAgreed();
        int logins = server.requests("/user/login");
        // Here the button starts a WeChat request, and the captured intent is reused below as
        // WeChat's answer.
        find(R.id.button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // While WeChat has not answered, other logins wait.
        find(R.id.qq).performClick();
        assertEquals("正在登录中...", ShadowToast.getTextOfLatestToast());
        // The error code put into the answer makes this a failed login, and no login request
        // follows, so the count stays as it was.
        intent.putExtra("_wxapi_baseresp_errcode", -4);
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        idle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertEquals(logins, server.requests("/user/login"));
        assertFalse(UserManager.getInstance(activity).isLoggedIn());
        // The tree view may not be inflated at all, so a null result from find also passes.
        assertFalse(find(R.id.tree) != null && find(R.id.tree).isShown());
    }

    @Test
    public void untickedBoxOnlyToastsAndLinksOpenPages() throws Exception {
        launchToLoginPage();
        ((CheckBox) find(R.id.agree)).setChecked(false);
        int sent = server.requests("/user/login") + server.requests(ApiEndpoints.URL_ALIPAY_AUTH);
        // All six login entry points, including the one that opens the phone page, must only toast
        // while the box is unticked.
        int[] buttons = {R.id.button, R.id.debug_login, R.id.phone, R.id.wechat, R.id.qq, R.id.alipay};
        for (int id : buttons) {
            // The reset makes each tap produce its own toast instead of leaving the previous one
            // to pass the check.
            ShadowToast.reset();
            find(id).performClick();
            idle();
            assertEquals(AGREE_TOAST, ShadowToast.getTextOfLatestToast());
        }
        // No activity was started, so the WeChat path stayed closed as well.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(sent, server.requests("/user/login") + server.requests(ApiEndpoints.URL_ALIPAY_AUTH));
        assertFalse(topFragment() instanceof PhoneLoginFragment);

        // The agreement and privacy links still work with the box unticked and open a UrlFragment
        // on the configured URL.
        find(R.id.agreement).performClick();
        idle();
        assertEquals(ApiEndpoints.URL_USER_AGREEMENT, loadedUrl());
        // Back pops the agreement page, so the privacy link is tapped on the login page again.
        activity.onBackPressed();
        idle();
        assertFalse(topFragment() instanceof UrlFragment);
        find(R.id.privacy).performClick();
        idle();
        assertEquals(ApiEndpoints.URL_PRIVACY, loadedUrl());
    }

    private void launchAgreed() {
        launchToLoginPage();
        ((CheckBox) find(R.id.agree)).setChecked(true);
    }

    /** A new user first sees the loading page's privacy notice; past it, the login page shows. */
    private void launchToLoginPage() {
        launch();
        // Taps yes on the privacy notice dialog, then advances the clock 2 s so the loading page
        // gives way to the login fragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        advance(2000);
        assertTrue(topFragment() instanceof LoginFragment);
    }

    private View openPhonePage() {
        launchAgreed();
        find(R.id.phone).performClick();
        idle();
        assertTrue(topFragment() instanceof PhoneLoginFragment);
        return topFragment().getView();
    }

    /**
     * The last fragment the support manager lists is taken as the one on top; with no fragments
     * attached, get(-1) throws.
     */
    private Fragment topFragment() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private String loadedUrl() {
        Fragment top = topFragment();
        assertTrue(top instanceof UrlFragment);
        // The top fragment's root view is the WebView itself, so its shadow reports the last URL
        // loaded.
        return shadowOf((WebView) top.getView()).getLastLoadedUrl();
    }

    /** Waits for the login; the server's user is stored and the game page shows. */
    private UserInfo assertLoggedIn(String type) throws Exception {
        // The stored login comes first; idle then lets the page switch to MainFragment before the
        // checks run.
        waitFor(() -> UserManager.getInstance(activity).isLoggedIn());
        idle();
        Map<String, String> params = server.lastParams("/user/login");
        assertEquals(type, params.get("type"));
        UserInfo user = UserManager.getInstance(activity).getUserInfo();
        // The server's record for this uid must exist and carry the same username, showing the
        // client kept what the server returned.
        JSONObject stored = server.user(user.getUid());
        assertNotNull(stored);
        assertEquals(stored.getString("username"), user.getUsername());
        assertTrue(topFragment() instanceof MainFragment);
        assertTrue(find(R.id.tree).isShown());
        return user;
    }
}
