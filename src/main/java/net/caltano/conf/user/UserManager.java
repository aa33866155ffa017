/*
 * Keeps the user's settings, ids and profile in the key-value store its base class opens under the
 * name user, behind one shared instance. The constructor gives the store a random uuid and an hid
 * once, and rebuilds UserInfo from saved fields when a uid is stored. It also seeds defaults that
 * the getters later cast without checks. setUserInfo, called with the JSON user object, saves the
 * profile and notifies listeners, while buildParams supplies the common fields each server request
 * starts from. Push ids are kept as a comma-separated string, newest first, capped at ten.
 */
package net.caltano.conf.user;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.wsadx.sdk.IAdSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.caltano.conf.AppConfig;
import net.caltano.conf.BaseHttpModel;
import net.caltano.stats.DeviceInfo;
import net.caltano.json.JsonProperty;

public class UserManager extends BaseHttpModel {
    private static UserManager instance;
    private static final Pattern variablePattern = Pattern.compile("\\$(.*?)\\$");
    private UserInfo userInfo;
    private List<UserInfoListener> listeners = new ArrayList<>();

    private UserManager(Context context) {
        super(context, "user");
        // Generated only when missing, so the uuid stays the same for as long as the store keeps
        // it.
        if (get("uuid") == null) {
            put("uuid", UUID.randomUUID().toString());
        }
        if (get("hid") == null)
            put("hid", DeviceInfo.getHid());
        String uid = (String) get("uid");
        if (uid != null) {
            userInfo = new UserInfo();
            userInfo.setUid(uid);
            userInfo.setUsername((String) get("username"));
            userInfo.setProfilePic((String) get("profile"));
            userInfo.setPoints((Float) get("points"));
            IAdSdk.setUid(uid);
        }
        // putIfAbsent leaves saved values alone, so these calls only fill missing keys;
        // isBgmEnabled and isSoundEnabled rely on their two keys being present.
        putIfAbsent("enabled_bgm", true);
        putIfAbsent("enabled_sound", true);
        putIfAbsent("event_down", 0);
        putIfAbsent("event_move", 0);
        putIfAbsent("qq_group", AppConfig.signKey);
        putIfAbsent("time_update", 0);
        putIfAbsent("time_open", 0);
        putIfAbsent("video_enable", AppConfig.videoEnabled);
    }

    public String getUuid() {
        return (String) get("uuid");
    }

    public void setEventDown(int event) {
        put("event_down", event);
    }

    public void addListener(UserInfoListener listener) {
        listeners.add(listener);
        // The new listener is called at once with the current profile, which is null when nobody
        // is logged in.
        listener.onUserInfoChanged(userInfo);
    }

    public void removeListener(UserInfoListener listener) {
        listeners.remove(listener);
    }

    public void setBgmEnabled(boolean bgmEnabled) {
        put("enabled_bgm", bgmEnabled);
    }

    /**
     * Needs at least one id, since it reads index 0; addPushId always adds an id before calling.
     * With 11 ids, the first 10 are joined and the oldest, at the end, is dropped.
     */
    private String joinIds(ArrayList<String> ids) {
        String result = null;
        int count = ids.size() >= 10 ? 10 : ids.size();
        result = ids.get(0);
        for (int i = 1; i < count; i++) {
            result = result + "," + ids.get(i);
        }
        return result;
    }

    public static UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }


    public boolean addPushId(String id) {
        ArrayList<String> idList = loadPushIds();
        boolean added = !idList.contains(id);
        if (added) {
            // Inserted at the front so the newest id survives the ten-id cap in joinIds.
            idList.add(0, id);
            put("push_ids", joinIds(idList));
        }
        return added;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        put("enabled_sound", soundEnabled);
    }

    public interface UserInfoListener {
        void onUserInfoChanged(UserInfo profile);
    }

    private void notifyListeners(float change) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i)
                    .onUserInfoChanged(userInfo);
        }
    }

    public void setEventMove(int event) {
        put("event_move", event);
    }

    public boolean isVideoEnabled() {
        return getBoolean("video_enable", true);
    }

    public void setTimeUpdate(int timeUpdate) {
        put("time_update", timeUpdate);
    }

    public boolean isMoneyEnabled() {
        return getBoolean("money_enable", true);
    }

    public boolean isBgmEnabled() {
        return (Boolean) get("enabled_bgm");
    }

    public boolean isSoundEnabled() {
        return (Boolean) get("enabled_sound");
    }

    public int getEventDown() {
        return getInt("event_down", 0);
    }

    public int getEventMove() {
        return getInt("event_move", 0);
    }

    @Override
    public void clear() {
        super.clear();
        // Dropping the instance makes the next getInstance run the constructor again, which
        // regenerates the uuid and defaults for any keys the cleared store no longer holds.
        instance = null;
    }

    public HashSet<String> emptyIdSet() {
        return new HashSet<>();
    }

    public String getQqGroupUrl() {
        return "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + get("qq_group");
    }

    /**
     * Null or empty input gives an empty list, not a list holding one empty string.
     */
    private ArrayList<String> splitIds(String ids) {
        ArrayList<String> idList = new ArrayList<>();
        if (!TextUtils.isEmpty(ids)) {
            Collections.addAll(idList, ids.split(","));
        }
        return idList;
    }

    private ArrayList<String> loadPushIds() {
        String ids = getPushIds();
        return splitIds(ids);
    }

    public int getTimeUpdate() {
        return getInt("time_update", 0);
    }

    public String getPushIds() {
        return (String) get("push_ids");
    }

    public int getTimeOpen() {
        return getInt("time_open", 0);
    }

    public int getMaxFastBuyReward() {
        return getInt("max_fast_buy_reard", AppConfig.maxFastBuyReward);
    }

    public int getMaxOfflineReward() {
        return getInt("max_offline_reard", AppConfig.maxOfflineReward);
    }

    public boolean isVideoCompleteReward() {
        return getBoolean("video_complete_reward", true);
    }

    @JsonProperty("user")
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        // A null profile logs out: the global uid is cleared and the stored uid removed, so the
        // next construction finds no uid and leaves userInfo null.
        if (userInfo != null) {
            put("uid", userInfo.getUid());
            put("profile", userInfo.getProfilePic());
            put("username", userInfo.getUsername());
            put("points", userInfo.getPoints());
            notifyListeners(0);
            IAdSdk.setUid(userInfo.getUid());
        } else {
            DeviceInfo.uid = null;
            remove("uid");
        }
        Log.d("UserContext", "" + userInfo);
    }

    public Map<String, String> buildParams() {
        // Builds a new map on each call, so callers can add their own fields; uid is included only
        // while logged in.
        Map<String, String> params = new HashMap<>();
        params.put("pkg", AppConfig.brand);
        params.put("channel", DeviceInfo.getChannel());
        params.put("brand", Build.BRAND);
        params.put("app_ver", "" + DeviceInfo.getAppVersion());
        if (userInfo != null)
            params.put("uid", userInfo.getUid());
        params.put("uuid", getUuid());
        return params;
    }

    public boolean isLoggedIn() {
        return userInfo != null;
    }
}
