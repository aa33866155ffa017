/*
 * Holds one sign-in entry read from JSON. The title, signed, points and accelerated properties are
 * each written through the setter annotated with that name.
 */
package net.caltano.tree.sign;

import net.caltano.json.JsonProperty;

public class SignInInfo {
    private String title;
    private boolean signed;
    private float points;
    private boolean accelerated;

    @JsonProperty("accelerated")
    public void setAccelerated(boolean accelerated) {
        this.accelerated = accelerated;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        this.points = points;
    }

    @JsonProperty("signed")
    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }
}
