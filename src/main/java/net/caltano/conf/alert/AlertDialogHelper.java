/*
 * Builds an AppDialog from a DialogInfo and serves as both its button listener and its cancel
 * listener. The positive button opens the first usable link, and resumes the current activity only
 * when the info asks for a refresh. The negative button and cancelling both open the negative link
 * and always resume the current activity. create() must run before any click, because it stores
 * the activity that links are opened with.
 */
package net.caltano.conf.alert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.ui.BaseActivity;

public class AlertDialogHelper implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    private DialogInfo info;
    private BaseActivity host;
    private Dialog dialog;

    public AlertDialogHelper(DialogInfo info) {
        this.info = info;
    }

    /**
     * Shared by the negative button and by cancelling, so both paths open the same link and both
     * resume the current activity.
     */
    private void onNegative() {
        sendIntent(info.getNegIntent(), info.getFrom());
        BaseActivity.resumeCurrent();
    }

    /**
     * A null or empty link does nothing. Otherwise the link goes to DeepLinkHandler with the host
     * activity that create() stored.
     */
    private void sendIntent(String intent, String from) {
        if (!TextUtils.isEmpty(intent))
            DeepLinkHandler.handleLink(host, intent, from);
    }

    public Dialog create(BaseActivity activity) {
        this.host = activity;
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        // Only non-empty values reach the builder, so a missing title, message or negative label
        // stays null in AppDialog and that view is hidden.
        if (!TextUtils.isEmpty(info.getMessage()))
            builder.setMessage(info.getMessage());

        if (!TextUtils.isEmpty(info.getTitle()))
            builder.setTitle(info.getTitle());

        if (!TextUtils.isEmpty(info.getPosLabel()))
            builder.setPositiveButton(info.getPosLabel(), this);

        if (!TextUtils.isEmpty(info.getNegLabel()))
            builder.setNegativeButton(info.getNegLabel(), this);

        builder.setCancelListener(this);
        // Passing false stops touches outside the dialog from cancelling it; this call does not
        // change the back key.
        builder.setCanceledOnTouchOutside(info.isCancelable());
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onNegative();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The link is chosen by getAvailablePosIntent, which falls back to the plain
                // positive link.
                sendIntent(info.getAvailablePosIntent(host), info.getFrom());
                if (info.isRefresh()) {
                    BaseActivity.resumeCurrent();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onNegative();
                break;
        }
    }
}
