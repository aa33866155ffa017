// Stand-in for the ad SDK's IAdPoints interface (points for ad clicks); the real SDK is not served.
// Called members only.
package com.wsadx.sdk;

import android.content.Context;

public interface IAdPoints {
    int getDelay();

    void onClick(Context context);

    void setIsShowing(boolean showing);
}
