// Stand-in for the ad SDK's splash ad source (this class also stands for the gdt and baidu ones);
// the real SDK is not served. Called members only: it shows a plain text ad for three seconds.
package com.wsadx.sdk.toutiao;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wsadx.sdk.ISplashListener;
import com.wsadx.sdk.ISplashSdk;

public class SplashSdk implements ISplashSdk, Runnable {
    private static final long DURATION = 3000;

    private String brand;
    private ISplashListener listener;
    private Activity activity;
    private Handler handler = new Handler(Looper.getMainLooper());
    private long timeLeft;

    @Override
    public void setBrand(String brand) {
        this.brand = brand;
    }

    @Override
    public String getBrand() {
        return brand;
    }

    @Override
    public void setSplashListener(ISplashListener listener) {
        this.listener = listener;
    }

    @Override
    public void init(Activity activity, String appTitle, String host, String sid, String aid,
                     ViewGroup container, View skipView) {
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(aid)) {
            listener.onError("no id");
            return;
        }
        this.activity = activity;
        TextView adView = new TextView(activity);
        adView.setText("广告" + brand);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
        container.addView(adView);
        listener.onPresent();
        timeLeft = DURATION;
        handler.post(this);
    }

    /** One tick a second; stops once the activity is finishing (skipped or clicked). */
    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        if (timeLeft > 0) {
            listener.onTick(timeLeft);
            timeLeft -= 1000;
            handler.postDelayed(this, 1000);
        } else {
            listener.onDismiss();
        }
    }
}
