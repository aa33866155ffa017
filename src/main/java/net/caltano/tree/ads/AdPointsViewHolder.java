package net.caltano.tree.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.wsadx.sdk.IAdInfo;
import com.wsadx.sdk.IAdPoints;

import net.caltano.tree.R;
import net.caltano.util.DensityUtils;

/**
 * Ad-wall row. When adPoints is non-null, the points badge is shown and the object is handed
 * over on click.
 */
public class AdPointsViewHolder implements View.OnClickListener {
    private View root;
    private TextView titleView;
    private TextView descView;
    private ImageView iconView;
    private TextView sourceView;
    private IAdInfo adInfo;
    private IAdPoints adPoints;


    public AdPointsViewHolder(ViewGroup parent, IAdPoints adPoints) {
        root = View.inflate(parent.getContext(), R.layout.view_ad_wall, parent);
        this.adPoints = adPoints;
        titleView = (TextView) root.findViewById(android.support.design.R.id.title);
        descView = (TextView) root.findViewById(R.id.desc);
        iconView = (ImageView) root.findViewById(R.id.icon);
        sourceView = (TextView) root.findViewById(R.id.ad_source);

        root.setOnClickListener(this);
        root.findViewById(R.id.view_close).setOnClickListener(this);
        root.findViewById(R.id.view_hide).setOnClickListener(this);
        // The badge is only made visible here; with null adPoints it keeps its layout
        // visibility.
        if (adPoints != null) {
            root.findViewById(R.id.ad_points).setVisibility(View.VISIBLE);
        }
    }

    public void bind(IAdInfo ad) {
        if (ad == null) {
            return;
        }
        this.adInfo = ad;
        titleView.setText(adInfo.getTitle());
        descView.setText(adInfo.getDesc());
        sourceView.setText(adInfo.getSource() + "广告");

        // AQuery 0.25.9 sets its default image options only in id(), so the icon is picked by it.
        new AQuery(iconView).id(iconView).image(adInfo.getImgUrl(), false, true, DensityUtils.getViewWidth(iconView), 0);
        adInfo.show(root);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_close) {
            return;
        }
        if (v.getId() == R.id.view_hide) {
            // INVISIBLE keeps the row's space in the parent.
            root.setVisibility(View.INVISIBLE);
        } else {
            // Set before click, including when null, so each click carries this holder's points
            // object.
            IAdInfo.setAdPoints(adPoints);
            adInfo.click(v);
        }
    }
}
