/*
 * Links app installs to ads. Install broadcasts from MainApplication are stored in AdsContext, and
 * when a stored package later turns up installed it is reported to the server and logged to
 * Analytics. Two paths detect this: the SDK's InstallReceiver calls onPkgInstalled, and
 * reportPendingAd checks the stored package on demand. Both paths clear the stored packages before
 * reporting, so each match is reported once.
 */
package net.caltano.tree.ads;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.wsadx.sdk.server.InstallReceiver;

import java.util.Map;

import net.caltano.ads.conf.AdsContext;
import net.caltano.base.MainApplication;
import net.caltano.stats.Analytics;
import net.caltano.conf.user.UserRequest;
import net.caltano.util.PackageUtils;

public class InstallMonitor implements InstallReceiver.OnPkgInstalledListener, MainApplication.ReceiverListener {
    private static InstallMonitor instance;

    private InstallMonitor(Context context) {
        MainApplication.getInstance().addListener(this);
        InstallReceiver.getInstance(context).setOnPkgInstalledListener(this);
        Log.d("InstallMonitor", "init");
    }

    /**
     * Created lazily on the first call; later calls ignore their context, so the constructor's
     * registrations run once.
     */
    public static InstallMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new InstallMonitor(context);
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AdsContext.getInstance(context).addInstallAdPkg(context, intent);
        Log.d("InstallMonitor", "" + intent);
    }

    public void reportPendingAd(Context context) {
        AdsContext adsContext = AdsContext.getInstance(context);
        String installAdPkg = adsContext.getInstallPkg();
        // An empty value means nothing is pending; the package must also be installed now, or it
        // stays stored for a later check.
        if (!TextUtils.isEmpty(installAdPkg) && PackageUtils.isAnyPackageInstalled(context, new String[]{installAdPkg})) {
            adsContext.resetInstallAdPkgs();
            new UserRequest(context).reportInstalledPackage(installAdPkg);
            Analytics.logEvent("pkg_add_ads", installAdPkg);
            Log.d("InstallMonitor", "onPkgInstalled -> " + installAdPkg);
        }

    }

    @Override
    public void onPkgInstalled(Context context, String pkgName) {
        AdsContext adsContext = AdsContext.getInstance(context);
        Map<String, String> installAdPkgs = adsContext.getInstallAdPkgs();
        Log.d("InstallMonitor", "onPkgInstalled -> " + installAdPkgs);
        // Only packages recorded earlier count; unlike reportPendingAd, this path also refreshes
        // ads.
        if (installAdPkgs.containsKey(pkgName)) {
            adsContext.resetInstallAdPkgs();
            new UserRequest(context).reportInstalledPackage(pkgName);
            Analytics.logEvent("pkg_add_ads", pkgName);
            MainApplication.refreshAds(context);
            Log.d("InstallMonitor", "onPkgInstalled -> " + pkgName);
        }
    }

}
