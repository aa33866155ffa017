// Stand-in for the ad SDK's IAdInfo base class (one loaded ad); the real SDK is not served.
// Called members only.
package com.wsadx.sdk;

import android.view.View;

public abstract class IAdInfo {
    /** Told about the next ad clicks; set by the app before it clicks an ad. */
    protected static IAdPoints sAdPoints;

    public static void setAdPoints(IAdPoints adPoints) {
        sAdPoints = adPoints;
    }

    public abstract String getSdkBrand();

    public abstract String getTitle();

    public abstract String getDesc();

    public abstract String getSource();

    public abstract String getImgUrl();

    /** The ad's own view, or null when the app draws the ad itself. */
    public abstract View getAdLayout();

    public abstract boolean isApp();

    /** Whether the ad is too old to be shown. */
    public abstract boolean timeout();

    public abstract void show(View view);

    public abstract void click(View view);
}
