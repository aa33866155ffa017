package net.caltano.conf.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import net.caltano.ui.BaseActivity;
import net.caltano.util.FileUtils;
import net.caltano.util.IntentUtils;

/**
 * Follows links: gytree:// and http(s) links go to the current activity's handleUri, links of
 * other schemes (market://, intent:, ...) are started as intents. "from" names who sent the link.
 */
public class DeepLinkHandler {

    /**
     * A null or empty link does nothing.
     */
    public static void handleLink(Context context, String link, String from) {
        if (!TextUtils.isEmpty(link)) {
            handleUri(context, Uri.parse(link), from);
        }
    }

    public static void handleLinkDefault(Context context, String link) {
        handleLink(context, link, "default");
    }

    public static void handleUri(Context context, String link) {
        handleLink(context, link, "default");
    }

    public static void handleAction(Context context, String target) {
        handleLink(context, "gytree://action?target=" + target, "action");
    }

    public static void handleUri(Context context, Uri uri, String from) {
        String scheme = uri.getScheme();
        if ("gytree".equals(scheme) && "system".equals(uri.getHost())) {
            handleSystem(context, uri);
        } else if ("gytree".equals(scheme) || "http".equals(scheme) || "https".equals(scheme)) {
            // With no activity left, the link opens MainActivity (gytree) or a browser.
            if (!BaseActivity.dispatchUri(uri, from)) {
                IntentUtils.openUri(context, uri);
            }
        } else {
            IntentUtils.startIntent(context, IntentUtils.parseIntent(uri.toString()));
        }
    }

    /**
     * Reaches MainActivity from any activity: its gytree:// intent brings it to the front and
     * hands it the action in onNewIntent.
     */
    public static void launchAction(Context context, String target) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("gytree://action?target=" + target));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * gytree://system/clean empties the app's cache and the folders of its files (ads, update, share).
     */
    private static void handleSystem(Context context, Uri uri) {
        if ("/clean".equals(uri.getPath())) {
            FileUtils.deleteRecursively(context.getCacheDir());
            FileUtils.deleteRecursively(context.getExternalFilesDir(null));
            BaseActivity.showToast("清理完成");
        }
    }
}
