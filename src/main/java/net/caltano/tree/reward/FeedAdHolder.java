/*
 * Renders the feed ad that AdHolder delivers into its container. Ads that carry their own layout
 * are added directly and shown. Other ads are bound through an AdPointsViewHolder, using the
 * IAdPoints taken from AdsContext at construction. release() writes that same IAdPoints back to
 * AdsContext after unregistering from the ad spot.
 */
package net.caltano.tree.reward;

import android.util.Log;
import android.view.ViewGroup;

import com.wsadx.sdk.IAdInfo;
import com.wsadx.sdk.IAdPoints;

import net.caltano.ads.conf.AdSpot;
import net.caltano.ads.conf.AdsContext;
import net.caltano.tree.ads.AdPointsViewHolder;

public class FeedAdHolder extends AdHolder implements AdSpot.AdSpotCallback {

    private AdsContext adManager;
    private IAdPoints adPoints;

    public FeedAdHolder(ViewGroup container, String spot) {
        super(container, spot);
        adManager = AdsContext.getInstance(container.getContext());
        adPoints = adManager.getAdPoints();
    }

    @Override
    public void release() {
        super.release();
        adManager.setAdPoints(adPoints);
    }

    @Override
    protected void onAdReady(IAdInfo info) {
        // A null ad leaves loaded false, so the next state change from the spot polls again.
        if (info != null) {
            loaded = true;
            Log.d("FeedAdHolder", info.getClass() + "");
            if (info.getAdLayout() != null) {
                container.addView(info.getAdLayout());
                info.show(container);
            } else {
                new AdPointsViewHolder(container, adPoints)
                        .bind(info);
            }
        }
    }
}
