/*
 * Plain data holder for one withdrawal option. It is filled through setters annotated with
 * JsonProperty keys and read through getters by WithdrawHolder. Each setter stores its value
 * unchanged, and no field is checked or derived from another.
 */
package net.caltano.tree.exchange;

import net.caltano.conf.alert.DialogInfo;
import net.caltano.json.JsonProperty;

public class WithdrawItem {

    public float getPoints() {
        return points;
    }

    private float points;

    public String getTitle() {
        return title;
    }

    private String title;

    public String getDesc() {
        return desc;
    }

    private String desc;

    public String getTag() {
        return tag;
    }

    private String tag;

    public boolean isEnable() {
        return enable;
    }

    /**
     * Starts true, so an option stays enabled unless setEnable(false) is called.
     */
    private boolean enable = true;

    public DialogInfo getDialog() {
        return dialog;
    }

    /**
     * Only stored and returned here; WithdrawHolder does not display it.
     */
    private DialogInfo dialog;

    public String getId() {
        return id;
    }

    private String id;

    public boolean isSelected() {
        return selected;
    }

    /**
     * Copied into the row's selected state by WithdrawHolder.bind; nothing in this class keeps
     * only one item selected.
     */
    private boolean selected;

    public String getRequirement() {
        return requirement;
    }

    private String requirement;

    @JsonProperty("desc")
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @JsonProperty("dialog")
    public void setDialog(DialogInfo dialog) {
        this.dialog = dialog;
    }

    @JsonProperty("enable")
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Stored as is; like the dialog and requirement, it is not shown by WithdrawHolder.
     */
    @JsonProperty("error")
    public void setError(String error) {
        this.error = error;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        this.points = points;
    }

    @JsonProperty("requirement")
    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }

    @JsonProperty("selected")
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @JsonProperty("tag")
    public void setTag(String tag) {
        this.tag = tag;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    public String getError() {
        return error;
    }

    private String error;
}
