package net.caltano.conf.update;

import android.content.Context;
import android.support.annotation.Keep;

import net.caltano.json.JsonProperty;
import net.caltano.util.PackageUtils;

/**
 * A file the server tells the app to fetch: a new version of the app, installed through the
 * app store when the url says "app_store" and one is present, else downloaded and installed.
 */
@Keep
public class FileTask {
    private String mUrl;

    @JsonProperty("url")
    public void setUrl(String url) {
        mUrl = url;
    }

    public void execute(Context context) {
        PackageUtils.updateApp(context, mUrl);
    }
}
