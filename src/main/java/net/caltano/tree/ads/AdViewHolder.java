/*
 * Binds one ad from the ad SDK into an inflated item row. It fills in the title and description,
 * picks a call-to-action label by whether the ad is an app, and loads the icon through AQuery at
 * the icon view's width. Clicks on the row or on the action label go to the ad, while the close
 * view is wired but does nothing.
 */
package net.caltano.tree.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.wsadx.sdk.IAdInfo;

import net.caltano.tree.R;
import net.caltano.util.DensityUtils;

public class AdViewHolder implements View.OnClickListener {
    private View root;
    private TextView titleView;
    private TextView descView;
    private ImageView iconView;
    private TextView actionView;
    private IAdInfo adInfo;

    public AdViewHolder(ViewGroup parent) {
        root = View.inflate(parent.getContext(), R.layout.view_ad_item, parent);
        titleView = (TextView) root.findViewById(android.support.design.R.id.title);
        descView = (TextView) root.findViewById(R.id.desc);
        iconView = (ImageView) root.findViewById(R.id.icon);
        actionView = (TextView) root.findViewById(R.id.view_action);

        actionView.setOnClickListener(this);
        root.setOnClickListener(this);
        root.findViewById(R.id.view_close).setOnClickListener(this);
    }

    public void bind(IAdInfo ad) {
        if(ad == null) {
            return;
        }
        this.adInfo = ad;
        titleView.setText(adInfo.getTitle());
        descView.setText(adInfo.getDesc());

        // App ads get the download label, and all others get the details label.
        if(adInfo.isApp()) {
            actionView.setText("立即下载");
        } else {
            actionView.setText("查看详情");
        }

        // AQuery 0.25.9 sets its default image options only in id(), so the icon is picked by it.
        new AQuery(iconView).id(iconView).image(adInfo.getImgUrl(), false, true, DensityUtils.getViewWidth(iconView), 0);

        // Hands the row to the ad only after every field and the icon request are set.
        adInfo.show(root);
    }

    @Override
    public void onClick(View v) {
        // Close clicks are swallowed here; any other registered view passes itself to the ad's
        // click.
        if(v.getId() == R.id.view_close) {
            return;
        }
        adInfo.click(v);
    }
}
