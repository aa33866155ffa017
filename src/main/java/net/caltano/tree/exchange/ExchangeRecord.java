/*
 * Holds one exchange record as five strings. The setters carry @JsonProperty keys that match the
 * field names, and the row holder reads the values through the getters.
 */
package net.caltano.tree.exchange;

import net.caltano.json.JsonProperty;

public class ExchangeRecord {

    private String pay;
    private String comment;
    private String submit;
    private String title;
    /**
     * The holder compares this against "alipay" to pick the row icon. Any other value, null
     * included, gets the other icon.
     */
    private String type;

    public String getPay() {
        return pay;
    }

    public String getSubmit() {
        return submit;
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public String getType() {
        return type;
    }

    @JsonProperty("pay")
    public void setPay(String pay) {
        this.pay = pay;
    }

    @JsonProperty("comment")
    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonProperty("submit")
    public void setSubmit(String submit) {
        this.submit = submit;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }
}
