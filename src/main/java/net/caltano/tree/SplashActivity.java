/*
 * Shows a full-screen splash ad from a plugin-loaded SDK. The ad brand is picked round-robin from
 * the brands AdsContext lists for the placement. `onCreate` posts message 1 to start fetching; the
 * fetch posts message 0, a 3-second fallback that closes the screen. Of the SDK listener
 * callbacks, `onPresent` cancels that fallback, `onDismiss` and `onClick` close the screen, and
 * `onError` retries with another brand. Every `finish` fires the "check_offline" deep link so
 * MainActivity can offer the offline reward.
 */
package net.caltano.tree;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.plugin.loader.PluginLoader;
import com.wsadx.sdk.ISplashListener;
import com.wsadx.sdk.ISplashSdk;

import net.caltano.ads.conf.AdsContext;
import net.caltano.conf.AppConfig;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.stats.Analytics;

public class SplashActivity extends Activity implements Handler.Callback, View.OnClickListener, ISplashListener {
    private AdsContext adConfig;
    private Handler handler;
    private ISplashSdk splashSdk;
    private ViewGroup adContainer;
    private TextView skipView;

    /**
     * Only "gdt", "baidu" and "toutiao" map to an SDK class. Any other brand, including null,
     * returns null; then no ad shows and the 3-second fallback closes the screen.
     */
    private ISplashSdk createSdk(String brand) {
        ISplashSdk sdk = null;
        if ("gdt".equals(brand)) {
            sdk = (ISplashSdk) PluginLoader.getInstance(this).newInstance("com.wsadx.sdk.gdt.SplashSdk");
        } else if ("baidu".equals(brand)) {
            sdk = (ISplashSdk) PluginLoader.getInstance(this).newInstance("com.wsadx.sdk.baidu.SplashSdk");
        } else if ("toutiao".equals(brand)) {
            sdk = (ISplashSdk) PluginLoader.getInstance(this).newInstance("com.wsadx.sdk.toutiao.SplashSdk");
        }
        if (sdk != null) {
            sdk.setBrand(brand);
        }
        return sdk;
    }

    /**
     * Static, so the rotation carries over across splash launches within the process. The "splash"
     * and "default" lists share this one counter.
     */
    private static int splashIndex = 0;

    /**
     * Example: with ids [gdt, baidu], index 0 picks gdt and becomes 1, the next call picks baidu
     * and becomes 2, and the one after that wraps to 0 and picks gdt. An empty list returns null
     * and leaves the index untouched. The log shows the index after the increment.
     */
    private String pickBrand(String placement, String subtype) {
        String[] idArray = adConfig.getIdArray(placement, subtype);
        String brand = null;
        if (idArray.length > 0) {
            if (splashIndex >= idArray.length) {
                splashIndex = 0;
            }
            brand = idArray[splashIndex];
            splashIndex++;
        }
        Log.d("SplashActivity", "getBrand[" + splashIndex + "]=" + brand);
        return brand;
    }

    private void fetchSplashAd() {
        try {
            String brand = pickBrand("splash", "");
            splashSdk = createSdk(brand);
            showSplashAd();
        } catch (Exception ex) {
            // ignored, the delayed finish below still runs
        }
        // The fallback close is posted whether or not the SDK started.
        handler.sendEmptyMessageDelayed(0, 3000);
        Log.d("SplashActivity", "fetchSplashAD");
    }

    private void showSplashAd() {
        if (splashSdk != null) {
            try {
                // Replaces the click listener set in `onCreate`; both close the screen.
                skipView.setOnClickListener(this);
                splashSdk.setSplashListener(this);
                String brand = splashSdk.getBrand();
                String sid = adConfig.getSid(brand, "splash");
                String aid = adConfig.getAid(brand, "splash");
                splashSdk.init(this, AppConfig.appTitle, adConfig.getHost(brand), sid, aid, adContainer, skipView);

            } catch (Exception ex) {
                Log.e("SplashActivity", ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adConfig = AdsContext.getInstance(this);
        setContentView(net.caltano.base.R.layout.activity_splash);
        adContainer = (ViewGroup) findViewById(net.caltano.base.R.id.ad_container);
        skipView = (TextView) findViewById(net.caltano.base.R.id.skip_view);
        // Before any ad appears, tapping skip closes the screen.
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        handler = new Handler(this);
        // The fetch runs from the handler once `onCreate` has returned.
        handler.sendEmptyMessageDelayed(1, 10);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                fetchSplashAd();
                break;
            case 0:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        // Removes the pending fallback so the handler does not call `finish` again. Each call
        // still launches "check_offline", for example when both `onClick` and `onDismiss` fire.
        handler.removeMessages(0);
        DeepLinkHandler.launchAction(this, "check_offline");
        overridePendingTransition(0, net.caltano.base.R.anim.alpha_exit);
        super.finish();
    }

    @Override
    public void onPresent() {
        // Once an ad is showing, the 3-second fallback is cancelled and the SDK decides when to
        // dismiss.
        handler.removeMessages(0);
        Log.d("SplashActivity", "onPresent");
        if ("baidu".equals(splashSdk.getBrand()) ||
                "toutiao".equals(splashSdk.getBrand())) {
            // The shared skip view is hidden for these two brands.
            skipView.setVisibility(View.GONE);
        }
        Analytics.onEvent("ad_show", "@" + splashSdk.getBrand() + ".splash");
    }

    @Override
    public void onDismiss() {
        Log.d("SplashActivity", "SplashADDismissed");
        finish();
    }

    @Override
    public void onTick(long timeLeft) {
        Log.d("SplashActivity", "SplashADTick " + timeLeft + "ms");
        // Example: `timeLeft` 2600 becomes 2.6 s, which rounds to 3.
        skipView.setText(String.format("点击跳过 %d", Math.round(timeLeft / 1000f)));
    }

    @Override
    public void onClick() {
        finish();
        Analytics.onEvent("ad_click", "@" + splashSdk.getBrand() + ".splash");
        Log.d("SplashActivity", "SplashADClicked");
    }

    @Override
    public void onError(String error) {
        // The retry picks from the "default" list. It swaps SDKs only when a brand exists and
        // differs from the failing one; otherwise the pending fallback closes the screen. A retry
        // that also fails repeats this with the next pick.
        String brand = pickBrand("splash", "default");
        if (splashSdk != null && !TextUtils.isEmpty(brand) && !brand.equals(splashSdk.getBrand())) {
            splashSdk = createSdk(brand);
            // init again
            showSplashAd();
            Log.d("SplashActivity", "reload " + brand);
        }
        Log.d("SplashActivity", "onError " + error);
    }

}
