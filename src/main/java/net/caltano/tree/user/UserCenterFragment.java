/*
 * Shows avatar, name, id and points from UserInfo updates, offers buttons that open deep-link
 * actions, and places one feed ad. onResume fetches the ad spot when video is enabled. An ad is
 * shown either at once from the pool or later through onAdStateChanged, and the ad listener is
 * removed once one is shown. onDestroyView unregisters both listeners and clears adSpot so that a
 * rebuilt view fetches again.
 */
package net.caltano.tree.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.wsadx.sdk.IAdInfo;

import net.caltano.ads.conf.AdSpot;
import net.caltano.conf.UnitUtils;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.user.UserInfo;
import net.caltano.conf.user.UserManager;
import net.caltano.tree.ads.AdViewHolder;
import net.caltano.ui.BaseFragment;
import net.caltano.util.DensityUtils;

public class UserCenterFragment extends BaseFragment implements View.OnClickListener, AdSpot.AdSpotCallback, UserManager.UserInfoListener {
    private TextView idText;
    private View avatarView;
    private TextView nameText;
    private TextView moneyText;
    private TextView pointsText;
    private UserManager userManager;

    private AdSpot adSpot;
    private ViewGroup adContainer;
    private View adPanel;

    private void showAd(IAdInfo ad) {
        // A null ad changes nothing: the panel keeps its layout state, and the listener stays
        // registered for a later ad.
        if (ad != null) {
            adSpot.removeListener(this);
            // An ad that supplies its own layout is added to the container and shown there; any
            // other ad is bound into the container by AdViewHolder.
            if (ad.getAdLayout() != null) {
                adContainer.addView(ad.getAdLayout());
                ad.show(adContainer);
            } else {
                new AdViewHolder(adContainer).bind(ad);
            }
            adPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return 2130968638;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userManager = UserManager.getInstance(getContext());
        avatarView = view.findViewById(2131689744);
        idText = (TextView) view.findViewById(2131689778);
        nameText = (TextView) view.findViewById(2131689777);
        moneyText = (TextView) view.findViewById(2131689780);
        pointsText = (TextView) view.findViewById(2131689766);
        adContainer = (ViewGroup) view.findViewById(2131689768);
        adPanel = view.findViewById(2131689785);

        view.findViewById(2131689751).setOnClickListener(this);
        view.findViewById(2131689784).setOnClickListener(this);
        view.findViewById(2131689781).setOnClickListener(this);
        view.findViewById(2131689782).setOnClickListener(this);
        view.findViewById(2131689783).setOnClickListener(this);
        view.findViewById(2131689779).setOnClickListener(this);
        // Registered here and removed in onDestroyView; the header fields are written only by
        // onUserInfoChanged.
        userManager.addListener(this);
    }

    @Override
    public void onAdStateChanged(String group, String level, boolean show) {
        if (show) {
            // Only a true show flag triggers a poll; group and level are not used.
            IAdInfo ad = adSpot.pollAdAndRefill(false);
            showAd(ad);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == 2131689751) {
            close();
        } else if (id == 2131689781) {
            DeepLinkHandler.handleAction(getContext(), "withdraw");
        } else if (id == 2131689782) {
            DeepLinkHandler.handleAction(getContext(), "points");
        } else if (id == 2131689783) {
            DeepLinkHandler.handleAction(getContext(), "invite");
        } else if (id == 2131689779) {
            DeepLinkHandler.handleAction(getContext(), "invite_code");
        } else if (id == 2131689730) {
            DeepLinkHandler.handleAction(getContext(), "message");
        } else if (id == 2131689787) {
            DeepLinkHandler.handleAction(getContext(), "history");
        } else if (id == 2131689784) {
            DeepLinkHandler.handleAction(getContext(), "about");
        }
    }

    @Override
    public void onUserInfoChanged(UserInfo info) {
        String profilePic = info.getProfilePic();
        // An empty picture URL leaves the avatar as it is. Otherwise AQuery loads the URL,
        // skipping the memory cache but using the file cache, sized to the avatar's measured
        // width, with a fallback image.
        if (!TextUtils.isEmpty(profilePic)) {
            new AQuery(avatarView).id(avatarView).image(profilePic, false, true, DensityUtils.measureWidth(avatarView), 2130903199);
        }
        String nickName = info.getUsername();
        // The literal text "null" counts as a missing name, so both cases show the default player
        // name.
        if (TextUtils.isEmpty(nickName) || "null".equals(nickName)) {
            nickName = "玩家";
        }
        nameText.setText(nickName);
        idText.setText("ID：" + info.getUid());
        // Both texts come from the same points value, formatted two ways by UnitUtils.
        pointsText.setText(UnitUtils.formatBasisPoints(info.getPoints()));
        moneyText.setText(UnitUtils.formatFloat(info.getPoints()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad is set up once. It runs again only after onDestroyView() has cleared adSpot.
        if (adSpot == null && UserManager.getInstance(getContext()).isVideoEnabled()) {
            adSpot = AdSpot.getInstance(getContext(), "feed", "user");
            adSpot.addListener(this);
            // If no ad is ready, the listener added above waits for onAdStateChanged to deliver
            // one.
            IAdInfo ad = adSpot.pollAdAndRefill(true);
            showAd(ad);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userManager.removeListener(this);
        // Removes the listener and drops the reference, so callbacks stop and the next onResume() asks
        // for a fresh ad.
        if (adSpot != null) {
            adSpot.removeListener(this);
            adSpot = null;
        }
    }
}
