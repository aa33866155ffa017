package net.caltano.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.caltano.ads.conf.AdsContext;

public class MainApplication extends Application {
    private static MainApplication instance;

    private List<ReceiverListener> listeners = new ArrayList<>();

    /**
     * Gets the install intents the app starts: an APK to install or a market page.
     */
    public interface ReceiverListener {
        void onReceive(Context context, Intent intent);
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * A file in one of the app's folders ("ads", "update", "share"), under its external files.
     * The folder is made when missing.
     */
    public static File getFile(String folder, String name) {
        File dir = new File(getInstance().getExternalFilesDir(null), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Clears the cached ad spots so ads load again.
     */
    public static void refreshAds(Context context) {
        AdsContext.getInstance(context).reset();
    }

    public void addListener(ReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * IntentUtils starts every intent through the application, so install intents are handed to
     * the listeners here once started.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        Uri data = intent.getData();
        if ("application/vnd.android.package-archive".equals(intent.getType())
                || (data != null && "market".equals(data.getScheme()))) {
            for (ReceiverListener listener : listeners) {
                listener.onReceive(this, intent);
            }
        }
    }
}
