/*
 * Holds the signed-in user's profile. It is filled from JSON through the annotated setters, or
 * rebuilt from stored values by UserManager.
 */
package net.caltano.conf.user;

import android.support.annotation.Keep;

import net.caltano.stats.DeviceInfo;
import net.caltano.json.JsonProperty;

@Keep
public class UserInfo {


    private String mUsername;
    private float mPoints;
    private String mUid;
    private String mProfilePic;
    private String mPhone;
    private String mWechatName;
    private String mAlipayName;

    public String getAlipayName() {
        return mAlipayName;
    }

    public String getPhone() {
        return mPhone;
    }

    public float getPoints() {
        return mPoints;
    }

    public String getProfilePic() {
        return mProfilePic;
    }

    public String getUid() {
        return mUid;
    }

    public String getUsername() {
        return mUsername;
    }


    public String getWechatName() {
        return mWechatName;
    }

    @JsonProperty("alipay")
    public void setAlipayName(String alipayName) {
        mAlipayName = alipayName;
    }

    @JsonProperty("phone")
    public void setPhone(String phone) {
        mPhone = phone;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        mPoints = points;
    }

    @JsonProperty("pic")
    public void setProfilePic(String profilePic) {
        mProfilePic = profilePic;
    }

    @JsonProperty("uid")
    public void setUid(String uid) {
        mUid = uid;
        // Also writes the uid into the static DeviceInfo.uid, so every setUid call, including when
        // UserManager restores a saved profile, changes the device-wide uid too.
        DeviceInfo.uid = uid;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        mUsername = username;
    }

    @JsonProperty("wechat")
    public void setWechatName(String wechatName) {
        mWechatName = wechatName;
    }
}
