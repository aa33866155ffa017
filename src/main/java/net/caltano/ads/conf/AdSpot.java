/*
 * Keeps one ad source per group and slot pair, building an SDK object for each brand in the
 * configured id array and holding a queue of loaded ads for each brand. The SDKs are built lazily,
 * only once the plugin loader reports ready, either in the constructor or on a later poll. Loaded
 * ads arrive through the IAdListener callbacks and are appended to their brand's queue, and every
 * registered AdSpotCallback is told whether a load succeeded. Callers take ads with pollAd, which
 * rotates across the brands and asks a brand whose queue has just emptied to load more. Instances
 * live in a static cache that AdsContext.reset empties.
 */
package net.caltano.ads.conf;

import android.content.Context;
import android.util.Log;

import com.plugin.loader.PluginLoader;
import com.wsadx.sdk.IAdInfo;
import com.wsadx.sdk.IAdListener;
import com.wsadx.sdk.IAdSdk;
import com.wsadx.sdk.api.ApiAdInfo;
import com.wsadx.sdk.api.ApiAdSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.caltano.conf.AppConfig;
import net.caltano.util.DensityUtils;
import net.caltano.util.HardwareInfo;

public class AdSpot implements IAdListener {
    /**
     * Keyed "group.slot", for example "feed.main". The map is shared by the whole process, so a
     * second getInstance call with the same pair returns the first instance and ignores the
     * context it was given.
     */
    private static HashMap<String, AdSpot> cache = new HashMap<>();
    /**
     * Filled together with infoQueues by initSdk, so a brand has a queue exactly when it has an
     * entry here. The entry's value can be null if instantiateSdk failed.
     */
    private HashMap<String, IAdSdk> sdks = new HashMap<>();
    private HashMap<String, Queue<IAdInfo>> infoQueues = new HashMap<>();

    private final String[] brands;
    private final String adGroup;
    private final String adSlot;
    private final int brandCount;
    private boolean initialized = false;
    /**
     * Index into brands where the next poll starts; it wraps back to 0 after the last brand.
     */
    private int rotationIndex = 0;
    private Context appContext;
    private PluginLoader sdkLoader;
    private List<AdSpotCallback> listeners = new ArrayList<>();

    /**
     * The brand list comes from AdsContext.getIdArray. If no id is configured, the split there
     * throws, and getInstance catches the exception.
     */
    private AdSpot(Context context, String adGroup, String adSlot) {
        this.appContext = context.getApplicationContext();
        this.adGroup = adGroup;
        this.adSlot = adSlot;
        AdsContext adsContext = AdsContext.getInstance(context);

        this.brands = adsContext.getIdArray(adGroup, adSlot);
        sdkLoader = PluginLoader.getInstance(context);
        brandCount = brands.length;
        initSdks();
    }

    private IAdSdk createSdk(String brand, String app, String slotId) {
        IAdSdk sdk;
        String sdkClass = null;
        // A brand not named below leaves sdkClass null and gets an ApiAdSdk initialised with host
        // "default". Every listed brand is built through the plugin loader instead.
        switch (brand) {
            case "baidu": {
                sdkClass = "";
                break;
            }
            case "gdt": {
                sdkClass = "";
                break;
            }
            case "toutiao":
                sdkClass = "";
                break;
            case "baidu_reward":
                sdkClass = "";
                break;
            case "toutiao_reward":
                sdkClass = "";
                break;
            case "gdt_reward":
                sdkClass = "";
                break;
            case "sogou":
                sdkClass = "";
                break;
            case "jd":
                sdkClass = "";
                break;
            case "360":
                sdkClass = "";
                break;
            case "gdt_ex":
                sdkClass = "";
                break;
            case "toutiao_ex":
                sdkClass = "";
                break;
        }
        if (sdkClass != null)
            sdk = instantiateSdk(brand, sdkClass, app, slotId);
        else {
            sdk = new ApiAdSdk(brand);
            sdk.init(appContext, "default", app, slotId);
            sdk.setNativeAdListener(this);
        }
        return sdk;
    }

    /**
     * Any exception is logged, and the method returns whatever was built so far: null if
     * newInstance failed, or an instance whose later setup steps never ran.
     */
    private IAdSdk instantiateSdk(String brand, String sdkClass, String app, String slotId) {
        AdsContext adsContext = AdsContext.getInstance(appContext);
        IAdSdk sdk = null;
        try {
            sdk = (IAdSdk) sdkLoader.newInstance(sdkClass);
            sdk.setAppInfo(appContext.getPackageName(), AppConfig.appTitle);
            sdk.setHeight(250);
            int[] screenSize = HardwareInfo.getScreenSize(appContext);
            // The width is screenSize[1] minus a 30 dp margin converted to pixels.
            sdk.setWidth(screenSize[1] - DensityUtils.dpToPx(appContext, 30.0F));
            sdk.init(appContext, adsContext.getHost(brand), app, slotId);
            sdk.setNativeAdListener(this);
        } catch (Exception e) {
            Log.e("AdSpot", e.getMessage(), e);
        }
        return sdk;
    }

    /**
     * Returns null when the constructor throws. The failed pair is not cached, so the next call
     * tries again.
     */
    public static AdSpot getInstance(Context context, String adGroup, String adSlot) {
        String key = adGroup + "." + adSlot;
        AdSpot adSpot = cache.get(key);
        if (adSpot == null) {
            try {
                adSpot = new AdSpot(context, adGroup, adSlot);
                cache.put(key, adSpot);
            } catch (Exception e) {
                Log.d("AdSpot", e.getMessage(), e);
            }
        }
        return adSpot;
    }

    /**
     * Replaces the map instead of emptying it. AdSpot references that callers still hold keep
     * working, but getInstance no longer returns them.
     */
    public static void clearCache() {
        cache = new HashMap<>();
    }

    /**
     * A brand whose SDK entry is null, because instantiation failed, is reported through
     * onAdError, so listeners receive false.
     */
    private void loadSdk(String brand) {
        IAdSdk sdk = sdks.get(brand);
        if (sdk != null) {
            try {
                sdk.loadAd(10);
            } catch (Exception e) {
                Log.e("AdSpot", e.getMessage(), e);
            }
        } else
            onAdError("init error: " + brand);
    }

    private void initSdk(String brand, String adSlot) {
        AdsContext adsContext = AdsContext.getInstance(appContext);
        String app = adsContext.getSid(brand, adSlot);
        String slotId = adsContext.getAid(brand, adSlot);
        // This guard makes repeated brands in the array, such as the default
        // "toutiao_reward,toutiao_reward", share one SDK and one queue.
        if (!sdks.containsKey(brand)) {
            infoQueues.put(brand, new LinkedList<IAdInfo>());
            IAdSdk sdk = createSdk(brand, app, slotId);
            sdks.put(brand, sdk);
        }
    }

    private void initSdks() {
        // The flag is set before the loop runs. While the loader is not ready nothing is built,
        // and pollAdAndRefill calls this again on each poll.
        if (!this.initialized && this.sdkLoader.isReady()) {
            this.initialized = true;
            for (int i = 0; i < this.brandCount; i++) {
                initSdk(brands[i], adSlot);
            }
        }
    }

    public void addListener(AdSpotCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyListeners(boolean state) {
        for (int i = 0; i < listeners.size(); i++) {
            AdSpotCallback listener = listeners.get(i);
            listener.onAdStateChanged(adGroup, adSlot, state);
        }
    }

    public IAdInfo pollAd() {
        return pollAdAndRefill(true);
    }

    /**
     * Round robin: with brands [a, b] and rotationIndex 1, the poll checks b first and then a.
     * Each brand it visits moves the index forward. If refill is false, queues only drain.
     */
    public IAdInfo pollAdAndRefill(boolean refill) {
        initSdks();
        IAdInfo info = null;
        for (int t = 0; t < this.brandCount; t++) {
            String sdkBrand = brands[rotationIndex];
            Queue<IAdInfo> queue = infoQueues.get(sdkBrand);
            if (queue != null) {
                rotationIndex++;
                if (rotationIndex >= brandCount) rotationIndex = 0;
                Log.d("AdSpot", "poll:" + sdkBrand + "->" + queue);
                info = queue.poll();
                Log.d("AdSpot", "poll:" + queue);
                // A reload is asked for as soon as a queue empties, even when the ad just taken is
                // the one returned.
                if (queue.isEmpty() && refill) {
                    loadSdk(sdkBrand);
                }
                // A timed-out ad is dropped and the next brand is tried, so one call looks at no
                // more than brandCount queues.
                if (info != null && !info.timeout()) {
                    break;
                }
                info = null;
            }
        }
        return info;
    }

    public void removeListener(AdSpotCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void onAdError(String message) {
        Log.e("AdSpot", adSlot + "->" + message);
        notifyListeners(false);
    }

    @Override
    public void onAdLoaded(IAdInfo info) {
        // ApiAdInfo is routed to a queue by getBrand and every other ad by getSdkBrand. A null
        // info adds nothing but still notifies listeners with false.
        if (info != null) {
            Queue<IAdInfo> queue;
            if (info instanceof ApiAdInfo) {
                queue = infoQueues.get(((ApiAdInfo) info).getBrand());
            } else {
                queue = infoQueues.get(info.getSdkBrand());
            }
            Log.d("AdSpot", "onAdLoaded->" + info.getSdkBrand());
            queue.add(info);
        }
        notifyListeners(info != null);
    }

    @Override
    public void onAdStatusChanged(IAdInfo info) {
        // Takes the ad out of its brand's queue so that pollAd can no longer return it.
        infoQueues.get(info.getSdkBrand()).remove(info);
    }


    public static interface AdSpotCallback {
        public void onAdStateChanged(String adGroup, String adSlot, boolean state);
    }
}
