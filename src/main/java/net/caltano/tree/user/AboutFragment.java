/*
 * Shows the app version and routes each button to a named deep-link action, a clean-up URI, or
 * closing the screen. clickCount lives as long as the fragment instance and drives the hidden
 * channel dialog.
 */
package net.caltano.tree.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.stats.DeviceInfo;
import net.caltano.ui.BaseActivity;
import net.caltano.ui.BaseFragment;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Counts taps on the one view that reveals the channel. It is never reset, so every tap from
     * the fifth on calls showDialog again.
     */
    private int clickCount = 0;

    @Override
    protected int getLayoutRes() {
        return 2130968622;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(2131689734).setOnClickListener(this);
        view.findViewById(2131689735).setOnClickListener(this);
        view.findViewById(2131689737).setOnClickListener(this);
        view.findViewById(2131689739).setOnClickListener(this);
        view.findViewById(2131689738).setOnClickListener(this);
        view.findViewById(2131689740).setOnClickListener(this);
        view.findViewById(2131689741).setOnClickListener(this);
        view.findViewById(2131689742).setOnClickListener(this);
        view.findViewById(2131689743).setOnClickListener(this);
        TextView versionText = (TextView) view.findViewById(2131689736);
        // The version name gets a "V" prefix, so a version name of 1.2.0 shows as V1.2.0.
        versionText.setText("V" + DeviceInfo.getVersionName());
    }

    @Override
    public void onClick(View v) {
        // Every view registered above has its own case; default covers any other id and does
        // nothing.
        switch (v.getId()) {
            case 2131689734:
                close();
                break;
            case 2131689737:
                DeepLinkHandler.handleAction(getContext(), "qq_group");
                break;
            case 2131689740:
                DeepLinkHandler.handleAction(getContext(), "update");
                break;
            case 2131689739:
                DeepLinkHandler.handleAction(getContext(), "feedback");
                break;
            case 2131689738:
                DeepLinkHandler.handleAction(getContext(), "cancellation");
                break;
            case 2131689742:
                DeepLinkHandler.handleAction(getContext(), "privacy");
                break;
            case 2131689743:
                DeepLinkHandler.handleAction(getContext(), "user_agreement");
                break;
            case 2131689735:
                // From the fifth tap on, show the channel id
                clickCount++;
                if (clickCount >= 5) {
                    // Example: taps one to four only increase the counter; taps five, six and so
                    // on each build a dialog whose message is replaced with DeviceInfo.channel.
                    DialogInfo dialogInfo = new DialogInfo("渠道号", "", "确定");
                    dialogInfo.setMessage(DeviceInfo.channel);
                    BaseActivity.showDialog(dialogInfo);
                }
                break;
            case 2131689741:
                // Unlike the other buttons, this one passes a full URI to handleUri instead of an
                // action name to handleAction.
                DeepLinkHandler.handleUri(getContext(), "gytree://system/clean");
                break;
            default:
                break;
        }
    }
}
