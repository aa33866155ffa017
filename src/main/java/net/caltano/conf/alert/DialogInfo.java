/*
 * Configuration for a server- or code-driven dialog. A JSON mapper fills it through the
 * @JsonProperty setters, using short keys such as "msg", "ok" and "onOk". The @Keep no-argument
 * constructor allows the class to be created reflectively, and the other constructors build simple
 * dialogs in code. Besides plain getters, it chooses the positive link from a list of candidates.
 */
package net.caltano.conf.alert;

import android.content.Context;
import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import net.caltano.json.JsonProperty;
import net.caltano.util.IntentUtils;

public class DialogInfo {
    /**
     * Both cancelable and refresh default to true when JSON omits them. The three-argument
     * constructor passes false for refresh instead.
     */
    private boolean cancelable = true;
    private String from;
    private String id;
    private String negIntent;
    private String negLabel;
    private String posIntent;
    private String posLabel;
    /**
     * This list collects candidates from the "links" key and is tried before posIntent. It starts
     * empty, so it is never null.
     */
    private List<String> posIntents = new ArrayList<>();
    private String message;
    private boolean refresh = true;
    private String title;
    private boolean supportVideo = false;
    private String errorToast;
    private String validateIntent;
    private String tips;
    private double score;
    private String image;
    private int bonusTimes;

    @Keep
    public DialogInfo() {

    }

    /**
     * This dialog has no negative label, so AlertDialogHelper shows it with only one button, and
     * refresh is off.
     */
    public DialogInfo(String title, String posIntent, String posLabel) {
        this(title, posIntent, posLabel, false);
    }

    /**
     * Each value goes through its setter, the same path the JSON mapper uses.
     */
    public DialogInfo(String title, String posIntent, String posLabel, String negLabel, boolean refresh) {
        setTitle(title);
        setPosLabel(posLabel);
        setNegLabel(negLabel);
        setPosIntent(posIntent);
        setRefresh(refresh);
    }

    public DialogInfo(String title, String posIntent, String posLabel, boolean refresh) {
        this(title, posIntent, posLabel, null, refresh);
    }

    public String getFrom() {
        return from;
    }

    /**
     * The first link in posIntents that IntentUtils.isUriSafe accepts is returned; otherwise
     * posIntent is returned, which may be null. For example, with links [a, b] where only b
     * passes, the result is b. With no link passing, or an empty list, the result is posIntent.
     */
    public String getAvailablePosIntent(Context context) {
        String availablePosIntent = posIntent;
        if (!posIntents.isEmpty()) {
            for (int i = 0; i < posIntents.size(); i++) {
                String link = posIntents.get(i);
                if (IntentUtils.isUriSafe(context, link)) {
                    availablePosIntent = link;
                    break;
                }
            }
        }
        return availablePosIntent;
    }

    @JsonProperty("links")
    public void addPosIntents(String posIntent) {
        posIntents.add(posIntent);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public String getNegLabel() {
        return negLabel;
    }

    public String getPosLabel() {
        return posLabel;
    }

    public String getNegIntent() {
        return negIntent;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public boolean isSupportVideo() {
        return supportVideo;
    }

    public String getImage() {
        return image;
    }

    public String getTips() {
        return tips;
    }

    public double getScore() {
        return score;
    }

    /**
     * Returns the int count widened to a double.
     */
    public double getBonusTimes() {
        return bonusTimes;
    }

    @JsonProperty("times")
    public void setBonusTimes(int bonusTimes) {
        this.bonusTimes = bonusTimes;
    }

    @JsonProperty("cancelable")
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @JsonProperty("toast")
    public void setErrorToast(String errorToast) {
        this.errorToast = errorToast;
    }

    @JsonProperty("from")
    public void setFrom(String from) {
        this.from = from;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("img")
    public void setImage(String image) {
        this.image = image;
    }

    @JsonProperty("msg")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("onCancel")
    public void setNegIntent(String negIntent) {
        this.negIntent = negIntent;
    }

    @JsonProperty("cancel")
    public void setNegLabel(String negLabel) {
        this.negLabel = negLabel;
    }

    @JsonProperty("onOk")
    public void setPosIntent(String posIntent) {
        this.posIntent = posIntent;
    }

    @JsonProperty("ok")
    public void setPosLabel(String posLabel) {
        this.posLabel = posLabel;
    }

    @JsonProperty("refresh")
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    @JsonProperty("score")
    public void setScore(double score) {
        this.score = score;
    }

    @JsonProperty("video")
    public void setSupportVideo(boolean supportVideo) {
        this.supportVideo = supportVideo;
    }

    @JsonProperty("tips")
    public void setTips(String tips) {
        this.tips = tips;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("validate")
    public void setValidateIntent(String validateIntent) {
        this.validateIntent = validateIntent;
    }
}
