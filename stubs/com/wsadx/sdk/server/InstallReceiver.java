// Stand-in for the ad SDK's InstallReceiver (tells when an app is installed); the real SDK is not
// served. Called members only.
package com.wsadx.sdk.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class InstallReceiver extends BroadcastReceiver {
    private static InstallReceiver instance;
    private OnPkgInstalledListener listener;

    /** The first call registers the receiver on the application context. */
    public static InstallReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new InstallReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(instance, filter);
        }
        return instance;
    }

    public void setOnPkgInstalledListener(OnPkgInstalledListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && intent.getData() != null) {
            listener.onPkgInstalled(context, intent.getData().getSchemeSpecificPart());
        }
    }

    public interface OnPkgInstalledListener {
        void onPkgInstalled(Context context, String pkgName);
    }
}
