/*
 * Builds and sends the app's server requests and applies their JSON replies. Each request method
 * starts from the map returned by userManager.buildParams(), adds its own fields, sometimes signs
 * the map, and passes it to sendMapRequest. That method adds stored cookies and a checksum, then
 * posts through AQuery with this object as the callback. Replies come back through callback into
 * handleResponse, which saves cookies and uses ObjectFactory to route the "action", "game_status"
 * and top-level fields into the @JsonProperty methods below or into the game context. It then
 * passes "data" and the "error" code to the optional listener.
 */
package net.caltano.conf.user;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import net.caltano.ads.conf.AdsContext;
import net.caltano.stats.Analytics;
import net.caltano.base.MainApplication;
import net.caltano.check.CRC;
import net.caltano.check.RequestSigner;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.alert.RewardInfo;
import net.caltano.conf.alert.RewardTask;
import net.caltano.conf.alert.ToastInfo;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.game.reward.RewardHandler;
import net.caltano.json.JsonProperty;
import net.caltano.json.ObjectFactory;
import net.caltano.tree.popup.RewardPopupManager;
import net.caltano.ui.BaseActivity;

import org.json.JSONObject;

public class UserRequest extends AjaxCallback {
    private static final String TAG = "UserRequest";

    private AQuery httpClient;
    private UserManager userManager;
    private GameContext gameContext;
    private AdsContext adConfig;
    private ErrorListener listener;

    /**
     * Without a listener, replies still update state and show dialogs, but no error code is
     * reported.
     */
    public UserRequest(Context context) {
        this(context, null);
    }

    public UserRequest(Context context, ErrorListener l) {
        // A null context falls back to the application singleton, and AQuery is bound to the
        // application context rather than the caller's.
        if (context == null) context = MainApplication.getInstance();
        httpClient = new AQuery(context.getApplicationContext());
        userManager = UserManager.getInstance(context);
        gameContext = GameContext.getInstance(context);
        adConfig = AdsContext.getInstance(context);
        listener = l;
    }

    public void requestTaskList() {
        Map<String, String> params = userManager.buildParams();
        // The reset check runs before the counters are read, so the counts sent are those left
        // after any reset it performs.
        gameContext.checkTaskReset();
        // Counts become strings by concatenation with "", so a count of 7 is sent as "7".
        params.put("new_level", "" + gameContext.getNewLevelCount());
        params.put("combine", "" + gameContext.getCombineCount());
        params.put("full", "" + gameContext.getFullCount());
        params.put("buy", "" + gameContext.getBuyCount());
        params.put("sale", "" + gameContext.getSaleCount());
        sendMapRequest(ApiEndpoints.TASK_LIST, params);
    }

    public void requestConfig() {
        sendRequest(ApiEndpoints.CONFIG);
    }

    public void reportLevel(int level) {
        Map<String, String> params = userManager.buildParams();
        params.put("level", "" + level);
        sendMapRequest(ApiEndpoints.LEVEL, params);
    }

    public void buyRole(int level, float points) {
        Map<String, String> params = userManager.buildParams();
        params.put("level", "" + level);
        // points is a float, so 5 points is sent as "5.0".
        params.put("points", "" + points);
        sendMapRequest(ApiEndpoints.SHOP_BUY, params);
    }

    public void requestSmsCode(String phone) {
        Map<String, String> params = userManager.buildParams();
        params.put("phone", phone);
        sendMapRequest(ApiEndpoints.SMS_CODE, params);
    }

    public void claimTask(String type, int id) {
        Map<String, String> params = userManager.buildParams();
        params.put("type", type);
        params.put("id", "" + id);
        sendMapRequest(ApiEndpoints.TASK_CLAIM, params);
    }

    public void loginByPhone(String phone, String smsCode) {
        // A phone login is an openid login of type "phone", with the phone number as openid and
        // the SMS code as token.
        loginByOpenId("phone", phone, smsCode);
    }

    public void loginByOpenId(String type, String openid, String token) {
        Map<String, String> params = userManager.buildParams();
        params.put("type", type);
        params.put("openid", openid);
        params.put("token", token);
        // Signing happens here, before sendMapRequest adds the checksum, so the checksum step sees
        // the signed map.
        RequestSigner.sign(httpClient.getContext(), params);
        // With no logged-in user the parameters go to the login endpoint; otherwise the same
        // parameters go to the bind endpoint for the current user.
        if (!userManager.isLoggedIn()) {
            sendMapRequest(ApiEndpoints.LOGIN, params);
        } else {
            sendMapRequest(ApiEndpoints.BIND_ACCOUNT, params);
        }
    }

    /**
     * Common path for every request; callers must have filled params completely, because the
     * checksum is added last.
     */
    public void sendMapRequest(String url, Map<String, String> params) {
        setReuseHttpClient(true);
        for (Map.Entry<String, String> cookie : userManager.loadCookies(url).entrySet())
            cookie(cookie.getKey(), cookie.getValue());
        CRC.addChecksum(httpClient.getContext(), params);
        Log.d(TAG, params.toString());
        // Requesting JSONObject.class means the data later passed to callback is a JSONObject, or
        // null when no reply could be parsed.
        httpClient.ajax(url, params, JSONObject.class, this);
    }

    /**
     * A reward tied to a task sends the task's key, type and points; a reward without a task sends
     * only its score.
     */
    public void reportTypedReward(String url, RewardInfo reward) {
        Map<String, String> params = userManager.buildParams();
        params.put("type", reward.getType());
        RewardTask task = reward.getTask();
        if (task != null) {
            params.put("task_key", task.getKey());
            params.put("task_type", task.getType());
            params.put("points", "" + task.getPoints());
        } else {
            params.put("score", "" + reward.getScore());
        }
        sendMapRequest(url, params);
    }

    public void reportSpotReward(RewardInfo reward) {
        Map<String, String> params = userManager.buildParams();
        params.put("type", reward.getType());
        // Unlike reportTypedReward, this also sends the spot and always posts to the spot-reward
        // endpoint.
        params.put("spot", reward.getSpotOrType());
        RewardTask task = reward.getTask();
        if (task != null) {
            params.put("task_key", task.getKey());
            params.put("task_type", task.getType());
            params.put("points", "" + task.getPoints());
        } else {
            params.put("score", "" + reward.getScore());
        }
        sendMapRequest(ApiEndpoints.SPOT_REWARD, params);
    }

    public void reportTaskReward(RewardInfo reward) {
        reportTypedReward(ApiEndpoints.TASK_REWARD, reward);
    }

    public void requestWithdrawRecords() {
        sendRequest(ApiEndpoints.WITHDRAW_RECORDS);
    }

    public void reportBox(int position) {
        Map<String, String> params = userManager.buildParams();
        RewardHandler handler = RewardHandler.getInstance();
        // has_box is sent only when a reward handler instance exists, and inst_pkg only when ads
        // are enabled and an install package is set.
        if (handler != null) {
            params.put("has_box", "" + handler.isAvailable());
        }
        if (adConfig.isAdEnabled()) {
            String pkg = adConfig.getInstallPkg();
            if (!TextUtils.isEmpty(pkg)) {
                params.put("inst_pkg", pkg);
            }
        }
        params.put("position", "" + position);
        // If the house lookup at this position throws, the error is logged and the request is
        // still sent without a level.
        try {
            params.put("level", "" + gameContext.getHouse(position).getLevel());
        } catch (Exception e) {
            Analytics.logError(e);
        }
        sendMapRequest(ApiEndpoints.BOX, params);
    }

    public void submitWithdraw(String item) {
        Map<String, String> params = userManager.buildParams();
        params.put("item", item);
        // Withdraw requests are signed before sending, as logins are.
        RequestSigner.sign(httpClient.getContext(), params);
        sendMapRequest(ApiEndpoints.WITHDRAW_SUBMIT, params);
    }

    public void cancelAccount() {
        sendRequest(ApiEndpoints.CANCEL_ACCOUNT);
    }

    public void requestWithdrawItems() {
        Map<String, String> params = userManager.buildParams();
        RequestSigner.sign(httpClient.getContext(), params);
        sendMapRequest(ApiEndpoints.WITHDRAW_ITEMS, params);
    }

    public void reportTypeSpot(String type, String spot) {
        Map<String, String> params = userManager.buildParams();
        params.put("type", type);
        params.put("spot", spot);
        sendMapRequest(ApiEndpoints.SPOT_REWARD, params);
    }

    public void requestHistory() {
        sendRequest(ApiEndpoints.USER_HISTORY);
    }

    public void claimWork(String id) {
        Map<String, String> params = userManager.buildParams();
        params.put("id", id);
        sendMapRequest(ApiEndpoints.WORK_CLAIM, params);
    }

    public void reportInstalledPackage(final String installed) {
        Map<String, String> params = userManager.buildParams();
        params.put("inst_pkg", installed);
        sendMapRequest(ApiEndpoints.INSTALLED_PACKAGE, params);
    }

    public void reportLevelIfLoggedIn() {
        // Does nothing when no user is logged in.
        if (userManager.isLoggedIn()) {
            Map<String, String> params = userManager.buildParams();
            params.put("level", "" + gameContext.getLevel());
            sendMapRequest(ApiEndpoints.USER_LEVEL, params);
        }
    }

    @Override
    public void callback(String url, Object data, AjaxStatus ret) {
        // The cast matches the JSONObject type requested in sendMapRequest.
        handleResponse(url, (JSONObject) data, ret);
    }

    public void sendRequest(String url) {
        // Sends only the base parameters from buildParams.
        sendMapRequest(url, userManager.buildParams());
    }

    /**
     * Keys are applied in a fixed order: "action" fields first, then "game_status", then top-level
     * fields, then "data" and "error" for the listener.
     */
    public void handleResponse(String url, JSONObject data, AjaxStatus ret) {
        super.callback(url, data, ret);
        // Cookies from the reply are stored per URL, so the next request to that URL sends them
        // back.
        userManager.saveCookies(ret.getCookies(), url);
        try {
            ObjectFactory factory = new ObjectFactory();
            // Filling into this object calls the annotated methods below for keys such as "user",
            // "cmd", "dialog", "toast", "pop", "reward" and "box". The same happens for top-level
            // keys on the next fill into this object.
            if (data.has("action")) factory.fillFromJson(data.getJSONObject("action"), this);
            if (data.has("game_status"))
                factory.fillFromJson(data.getJSONObject("game_status"), gameContext);
            factory.fillFromJson(data, this);
            // The listener receives "data" fields first, then the error code; a reply without an
            // "error" key throws here and ends in the catch, which reports -1.
            if (listener != null) {
                if (data.has("data"))
                    factory.fillFromJson(data.getJSONObject("data"), listener);
                listener.onError(data.getInt("error"));
            }
        } catch (Exception e) {
            Log.e(TAG, ret.getCode() + ret.getMessage());
            Log.e(TAG, e.getMessage(), e);
            if (listener != null) listener.onError(-1);
        }
        Log.e(TAG, data + "");
        Log.d(TAG, url);
    }

    @JsonProperty("user")
    public void setUser(UserInfo info) {
        // Stores the user info carried by a reply in the user manager.
        userManager.setUserInfo(info);
    }

    @JsonProperty("cmd")
    public void execute(String uri) {
        // A "cmd" value is handed to the deep-link handler with "server" as its source.
        DeepLinkHandler.handleLink(httpClient.getContext(), uri, "server");
    }

    @JsonProperty("dialog")
    public void showDialog(DialogInfo info) {
        BaseActivity.showDialog(info);
    }

    @JsonProperty("toast")
    public void showToast(ToastInfo info) {
        BaseActivity.showToast(info);
    }

    @JsonProperty("pop")
    public void showPopReward(RewardInfo reward) {
        // Pop-up rewards are queued only when video is enabled and the player has reached level 3.
        if (userManager.isVideoEnabled() && gameContext.getLevel() >= 3) {
            RewardPopupManager.getInstance().addReward(reward);
        }
    }

    @JsonProperty("reward")
    public void showReward(RewardInfo reward) {
        // Without video, a reward that offers a multiplier above 1 is cut to 1, and its button
        // gets the plain claim caption.
        if (reward.getDoubleReward() > 1 && !userManager.isVideoEnabled()) {
            reward.setDoubleReward(1);
            reward.setButton("领取奖励");
        }
        BaseActivity.showReward(reward, "task");
    }

    @JsonProperty("box")
    public void showFlyBox(RewardInfo info) {
        // Shown only on API 16 or later with video enabled, and only when the handler has no box
        // already on offer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && userManager.isVideoEnabled()) {
            // The popup manager creates the box's handler, so a box before the board is kept.
            RewardPopupManager.getInstance();
            RewardHandler handler = RewardHandler.getInstance();
            if (!handler.isAvailable()) {
                handler.showReward(info);
            }
        }
    }


    /**
     * Receives the reply's "error" value, or -1 when the reply could not be handled.
     */
    public interface ErrorListener {
        public void onError(int error);
    }
}
