/*
 * Sends signed requests to the update and state-reporting endpoints and applies the server's JSON
 * reply. Each response goes to a fresh UpdateManager, whose callback passes the JSON to
 * ObjectFactory with itself as the target. Every key that matches an annotated setter then acts at
 * once: it runs a file or settings task, shows a dialog or toast, stores the latest version, or
 * shows a push. The three report methods send the current level, score, houses and stores, plus
 * extra fields for each endpoint.
 */
package net.caltano.conf.update;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import net.caltano.check.CRC;
import net.caltano.check.RequestSigner;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserManager;
import net.caltano.stats.DeviceInfo;
import net.caltano.stats.GeoUtils;
import net.caltano.json.JsonProperty;
import net.caltano.json.ObjectFactory;
import net.caltano.ui.BaseActivity;

import org.json.JSONObject;

public class UpdateManager extends AjaxCallback {

    private GameContext gameState;
    private Context appContext;
    private UserManager userManager;
    /**
     * Read once in the constructor; a later setTimeUpdate does not change it on this instance, so
     * comparisons and the last param use the value stored when the instance was built.
     */
    private int lastVersion;

    public UpdateManager(Context context) {
        appContext = context.getApplicationContext();
        userManager = UserManager.getInstance(context);
        gameState = GameContext.getInstance(context);
        lastVersion = userManager.getTimeUpdate();
    }

    @Override
    public void callback(String url, Object obj, AjaxStatus req) {
        // The cast assumes the request asked for a JSONObject, as sendRequest does.
        handleResponse(url, (JSONObject) obj, req);
    }

    /**
     * The shared fields are added first, then the map is signed and given a checksum; anything put
     * into params after these two calls would not be covered by them.
     */
    private void sendRequest(String url, Map<String, String> params) {
        params.put("ver", Integer.toString(DeviceInfo.VERSION));
        params.put("geo", GeoUtils.getGeo(appContext));
        RequestSigner.sign(appContext, params);
        CRC.addChecksum(appContext, params);
        setAgent(DeviceInfo.getUserAgent());
        // A callback holds the url and params of one request, so each request gets its own: start
        // sends two at once from the same instance.
        new AQuery(appContext)
                .ajax(url, params, JSONObject.class, new UpdateManager(appContext));
        Log.d("AppUpdate", url);
    }

    public void checkUpdate() {
        Map<String, String> params = userManager.buildParams();
        sendRequest(ApiEndpoints.UPDATE_URL, params);
    }

    @JsonProperty("file")
    public void setFileTask(FileTask fileTask) {
        fileTask.execute(appContext);
        Log.d("AppUpdate", "updateFile");
    }

    @JsonProperty("settings")
    public void setUpdateTask(UpdateTask updateTask) {
        updateTask.execute(appContext);
        Log.d("AppUpdate", "updateSettings");
    }

    @JsonProperty("dialog")
    public void addDialog(DialogInfo dialogInfo) {
        BaseActivity.showDialog(dialogInfo);
        Log.d("AppUpdate", "addDialog");
    }

    @JsonProperty("toast")
    public void addToast(String msg) {
        BaseActivity.showToast(msg);
        Log.d("AppUpdate", "addToast");
    }

    @JsonProperty("latest")
    public void addLatestUpdate(int latest) {
        // Writes only when the server's value differs from the one read at construction; for
        // example, with 5 stored and latest 7, it stores 7.
        if (latest != lastVersion)
            userManager.setTimeUpdate(latest);
    }

    @JsonProperty("push")
    public void addPushTask(PushTask push) {
        // addPushId returns false for an id already stored, so a push repeated in later replies is
        // shown only once.
        if (userManager.addPushId(push.getIdStr())) {
            push.execute(appContext);
        }
        Log.d("AppUpdate", "push");
    }

    public void handleResponse(String url, JSONObject json, AjaxStatus response) {
        Log.d("AppUpdate", "callback");
        // A null body means no JSON arrived; it is logged as an error, except for URLs containing
        // heart.
        if (json != null) {
            new ObjectFactory(appContext).fillFromJson(json, this);
        } else if (!url.contains("heart")) {
            Log.e("AppUpdate", "update error");
        }
    }

    public void reportGameState() {
        Map<String, String> params = userManager.buildParams();
        params.put("game_level", "" + gameState.getLevel());
        params.put("game_score", "" + gameState.getScore());
        params.put("game_house", "" + gameState.serializeHouses());
        params.put("game_store", "" + gameState.serializeStores());
        params.put("last", "" + lastVersion);
        sendRequest(ApiEndpoints.GAME_STATE_URL, params);
    }

    public void reportEventState() {
        Map<String, String> params = userManager.buildParams();
        params.put("game_level", "" + gameState.getLevel());
        params.put("game_score", "" + gameState.getScore());
        params.put("game_house", "" + gameState.serializeHouses());
        params.put("game_store", "" + gameState.serializeStores());
        params.put("last", "" + lastVersion);
        params.put("event_down", "" + userManager.getEventDown());
        params.put("event_move", "" + userManager.getEventMove());
        sendRequest(ApiEndpoints.EVENT_STATE_URL, params);
    }

    /**
     * Unlike the other reports, this one sends the stored push ids, whether the screen is on, and
     * the open time, instead of the last version.
     */
    public void reportScreenState() {
        PowerManager pm
                = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        Map<String, String> params = userManager.buildParams();
        params.put("game_level", "" + gameState.getLevel());
        params.put("game_score", "" + gameState.getScore());
        params.put("game_house", "" + gameState.serializeHouses());
        params.put("game_store", "" + gameState.serializeStores());
        params.put("msg", userManager.getPushIds());
        params.put("screen_on", "" + pm.isScreenOn());
        params.put("open", "" + userManager.getTimeOpen());
        sendRequest(ApiEndpoints.SCREEN_STATE_URL, params);
    }
}
