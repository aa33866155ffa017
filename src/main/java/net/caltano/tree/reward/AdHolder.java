/*
 * Base holder that pulls one feed ad from the AdSpot for a placement and passes it to onAdReady,
 * which subclasses override to render it. load() must run first: it fetches the spot, registers
 * this holder as a listener and polls. refresh() clears the container and polls again, and
 * release() unregisters. A state change from the spot polls another ad only while no ad has been
 * marked loaded.
 */
package net.caltano.tree.reward;

import android.view.ViewGroup;

import com.wsadx.sdk.IAdInfo;

import net.caltano.ads.conf.AdSpot;

public class AdHolder implements AdSpot.AdSpotCallback {
    protected AdSpot adSpot;
    protected ViewGroup container;
    protected String placement;
    /**
     * Set by subclasses once an ad is really shown; refresh resets it so that state changes can
     * deliver a new ad.
     */
    protected boolean loaded;

    public AdHolder(ViewGroup container, String spot) {
        this.container = container;
        this.placement = spot;
    }

    public void release() {
        if (adSpot != null) {
            adSpot.removeListener(this);
        }
    }

    protected void onAdReady(IAdInfo info) {
    }

    @Override
    public void onAdStateChanged(String type, String id, boolean loaded) {
        if (!this.loaded) {
            IAdInfo ad = adSpot.pollAdAndRefill(false);
            onAdReady(ad);
        }
    }

    public void refresh() {
        // Views from the previous ad are removed before loaded is reset and a new ad is polled.
        container.removeAllViews();
        loaded = false;
        if (adSpot != null) {
            IAdInfo ad = adSpot.pollAdAndRefill(true);
            onAdReady(ad);
        }
    }

    public void load() {
        adSpot = AdSpot.getInstance(container.getContext(), "feed", placement);
        if (adSpot != null) {
            adSpot.addListener(this);
            IAdInfo ad = adSpot.pollAdAndRefill(true);
            onAdReady(ad);
        }
    }
}
