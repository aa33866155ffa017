package net.caltano.conf.alert;

import net.caltano.json.JsonProperty;

/**
 * The server's "toast": a message shown briefly.
 */
public class ToastInfo {
    private String msg;

    public String getMsg() {
        return msg;
    }

    @JsonProperty("msg")
    public void setMsg(String msg) {
        this.msg = msg;
    }
}
