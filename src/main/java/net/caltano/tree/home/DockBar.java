/*
 * Bottom bar with two buttons, each opening a deep-link action; clicks that come too soon after
 * the last accepted one are ignored.
 */
package net.caltano.tree.home;

import android.util.Log;
import android.view.View;

import net.caltano.conf.deeplink.DeepLinkHandler;

public class DockBar implements View.OnClickListener {

    private View taskButton, storeButton;

    public DockBar(View view) {
        taskButton = view.findViewById(2131689808);
        storeButton = view.findViewById(2131689812);
        taskButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);
    }

    public void release() {
    }

    private long lastClickTime;

    @Override
    public void onClick(View v) {
        // 200 ms debounce shared by both buttons: if the last accepted click was at 1000, a click
        // at 1150 is dropped and one at 1200 goes through; lastClickTime starts at 0, so the first
        // click passes.
        if (lastClickTime + 200 > System.currentTimeMillis()) {
            Log.e("DockBar", "重复点击");
            return;
        }
        lastClickTime = System.currentTimeMillis();
        int id = v.getId();
        if (id == 2131689808) {
            DeepLinkHandler.launchAction(v.getContext(), "task");
        } else if (id == 2131689812) {
            DeepLinkHandler.launchAction(v.getContext(), "store");
        }
    }
}
