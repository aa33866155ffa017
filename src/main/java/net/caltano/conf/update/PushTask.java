/*
 * Describes one push message, filled from JSON by the annotated setters, and shows it as a system
 * notification. execute turns the intent string into an Intent and builds the notification only if
 * IntentUtils accepts it. If a logo URL is set, posting waits for the image to load. mId serves as
 * both the notification id and the PendingIntent request code, so a later push with the same id
 * replaces the earlier one. removeAllMsg cancels notifications from a comma-separated id list.
 */
package net.caltano.conf.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import net.caltano.base.R;
import net.caltano.stats.Analytics;
import net.caltano.json.JsonProperty;
import net.caltano.util.ImageUtils;
import net.caltano.util.IntentUtils;

@Keep
public class PushTask {
    private static final String TAG = "PushTask";
    private String mIntent;
    private String mTitle;
    private String mType;
    private String mText;
    private String mLogo;
    private int mId;
    private boolean mSound;

    /**
     * Each id is parsed and cancelled on its own. For "3,x,5", ids 3 and 5 are cancelled and the
     * bad entry is reported to Analytics without stopping the loop. Null or empty input does
     * nothing.
     */
    public static void removeAllMsg(Context context, String msgs) {
        if (TextUtils.isEmpty(msgs))
            return;
        String[] ids = msgs.split(",");
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < ids.length; i++) {
            try {
                nm.cancel(Integer.parseInt(ids[i]));
            } catch (Exception e) {
                Analytics.onError(e);
            }
        }
    }

    @JsonProperty("type")
    public void setType(String type) {
        mType = type;
    }

    @JsonProperty("id")
    public void setId(int id) {
        mId = id;
    }

    private void notify(Context context, NotificationCompat.Builder builder) {
        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(mId, builder.build());
    }

    private void push(final Context context, Intent intent) {
        final NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context);
        builder.setContentTitle(mTitle);
        builder.setContentText(mText);
        builder.setOngoing(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a reused id opens the newest intent.
        builder.setContentIntent(PendingIntent.getActivity(context, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (mSound)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setAutoCancel(true);
        // The image loads asynchronously. The callback posts the notification whether or not a
        // bitmap arrived, leaving out the large icon when none did.
        if (!TextUtils.isEmpty(mLogo)) {
            int logoSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.push_icon);
            ImageUtils.loadImage(context, mLogo, logoSize, new ImageUtils.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap b) {
                    if (b != null) {
                        builder.setLargeIcon(b);
                    }
                    PushTask.this.notify(context, builder);
                }
            });
        } else {
            notify(context, builder);
        }
        // Logged once the post is scheduled; with a logo, that is before the notification actually
        // appears.
        Analytics.onEvent("push", "" + mId);
    }

    public void execute(Context context) {
        Intent intent = IntentUtils.parseIntent(mIntent);
        if (IntentUtils.isIntentSafe(context, intent)) {
            push(context, intent);
        }
    }

    public boolean isNews() {
        return "news".equals(mType);
    }

    public String getIdStr() {
        return Integer.toString(mId);
    }

    @JsonProperty("intent")
    public void setIntent(String intent) {
        mIntent = intent;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonProperty("text")
    public void setText(String text) {
        mText = text;
    }

    @JsonProperty("logo")
    public void setLogo(String logo) {
        mLogo = logo;
    }

    @JsonProperty("sound")
    public void setSound(boolean sound) {
        mSound = sound;
    }
}
