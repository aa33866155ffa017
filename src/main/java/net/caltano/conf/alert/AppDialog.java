/*
 * A dialog with at most two buttons, a custom title and a custom message. The setters only store
 * text and listeners; onCreate applies them to the inflated layout, so they must be called before
 * the dialog is first shown. Builder forwards each call to one AppDialog that it creates in its
 * constructor, and create() returns that same instance every time.
 */
package net.caltano.conf.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.caltano.base.R;

/**
 * 应用主对话框
 * 限定两个按钮，自定义标题和内容部分
 */

public class AppDialog extends Dialog {
    public static class Builder {
        private AppDialog dialog;

        public Builder(Context context) {
            dialog = new AppDialog(context);
        }

        public AppDialog create() {
            return dialog;
        }

        public void setCancelListener(OnCancelListener cancelListener) {
            dialog.setOnCancelListener(cancelListener);
        }

        public void setMessage(String message) {
            dialog.setMessageText(message);
        }

        public void setPositiveButton(String text, OnClickListener listener) {
            dialog.setPositiveButton(text, listener);
        }

        public void setCanceledOnTouchOutside(boolean cancelable) {
            dialog.setCanceledOnTouchOutside(cancelable);
        }

        public void setTitle(String title) {
            dialog.setTitleText(title);
        }

        public void setNegativeButton(String text, OnClickListener listener) {
            dialog.setNegativeButton(text, listener);
        }
    }

    /**
     * These fields hold what the setters receive; the views are only looked up once onCreate runs.
     */
    private Button yesButton;
    private OnClickListener yesListener;
    private String yesText;


    private Button noButton;
    private OnClickListener noListener;
    private String noText;

    private String messageText;
    private TextView messageView;

    private String titleText;
    private TextView titleView;

    public AppDialog(Context context) {
        super(context, R.style.dialog_app);
    }

    /**
     * Each button first passes the standard BUTTON_POSITIVE or BUTTON_NEGATIVE constant to its
     * listener, then dismisses the dialog whether or not a listener is set. Dismissing does not
     * trigger the cancel listener, so one press reaches only one of the two handlers.
     */
    private void bindListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesListener != null)
                    yesListener.onClick(AppDialog.this, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noListener != null)
                    noListener.onClick(AppDialog.this, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        });
    }

    private void fillViews() {
        // A null title or message hides its view. An empty string is still shown.
        if (titleText != null)
            titleView.setText(titleText);
        else
            titleView.setVisibility(View.GONE);

        if (messageText != null) {
            // Any '<' sends the message through Html.fromHtml. For example, "<b>Hi</b>" shows bold
            // text, and a plain "a < b" is parsed as HTML as well.
            if (messageText.contains("<")) {
                // 包含HTML标签
                Spanned spanned = Html.fromHtml(messageText);
                messageView.setText(spanned);
            } else {
                messageView.setText(messageText);
            }
        } else
            messageView.setVisibility(View.GONE);

        // The positive button is never hidden. With no text it keeps whatever label the layout
        // gives it.
        if (yesText != null)
            yesButton.setText(yesText);

        if (noText != null)
            noButton.setText(noText);
        else {
            // Hiding the negative button also hides the split view, so the positive button is left
            // without a separator beside it.
            noButton.setVisibility(View.GONE);
            findViewById(R.id.split).setVisibility(View.GONE);
        }
    }

    /**
     * These lookups return views only after setContentView, which is why onCreate calls this
     * method first.
     */
    private void findViews() {
        yesButton = (Button) findViewById(R.id.yes);
        noButton = (Button) findViewById(R.id.no);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setNegativeButton(String noText, OnClickListener listener) {
        // A null label keeps any earlier label, but the listener is always replaced, even with
        // null.
        if (noText != null)
            this.noText = noText;
        noListener = listener;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setPositiveButton(String yesText, OnClickListener listener) {
        if (yesText != null)
            this.yesText = yesText;
        yesListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout must exist before findViews, and the views must exist
        // before fillViews and bindListeners use them.
        setContentView(R.layout.dialog_app);
        findViews();
        fillViews();
        bindListeners();
    }
}
