package net.caltano.openid;

/**
 * Result of a third-party sign-in; openId and accessToken are both null when it failed.
 */
public interface OpenIdCallback {
    void onLoginResult(String platform, String openId, String accessToken);
}
