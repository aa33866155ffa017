/*
 * Top header that mirrors game and user state. It registers with the GameContext and UserManager
 * singletons and rewrites its level, gold, income-rate and points texts as their callbacks fire.
 * The constructor also fills the level and rate texts once, sets the sound toggle from the music
 * setting and loads the avatar. Clicks are debounced and either open deep-link actions or flip
 * sound. removeListeners undoes every registration made in the constructor.
 */
package net.caltano.tree.home;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import net.caltano.conf.AppConfig;
import net.caltano.conf.UnitUtils;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.SoundManager;
import net.caltano.conf.user.UserInfo;
import net.caltano.conf.user.UserManager;
import net.caltano.util.DensityUtils;
import net.caltano.animation.AnimationHelper;

public class MainHeader implements View.OnClickListener,
        GameContext.AccelerateListener,
        GameContext.HouseListener,
        GameContext.LevelListener,
        GameContext.ScoreListener, UserManager.UserInfoListener {


    private TextView levelText;
    private TextView goldText;
    private TextView speedText;
    private GameContext gameContext;
    private ImageView avatarImage;
    private TextView pointsText;
    private UserManager userManager;
    private View soundToggle;

    public MainHeader(View view) {
        gameContext = GameContext.getInstance(view.getContext());
        userManager = UserManager.getInstance(view.getContext());
        levelText = (TextView) view.findViewById(2131689800);
        goldText = (TextView) view.findViewById(2131689816);
        speedText = (TextView)view.findViewById(2131689817);
        avatarImage = (ImageView) view.findViewById(2131689744);
        pointsText = (TextView) view.findViewById(2131689766);

        view.findViewById(2131689813).setOnClickListener(this);
        view.findViewById(2131689815).setOnClickListener(this);
        view.findViewById(2131689814).setOnClickListener(this);
        // The button tied to the "sign" action is hidden right after its listener is set, so that
        // onClick branch can't be reached through it while it stays hidden.
        view.findViewById(2131689814).setVisibility(View.GONE);
        userManager.addListener(this);

        // Called with zeros only to fill the rate text, since onHouseChanged ignores both values;
        // the gold and points texts are not set here and wait for the first score or user-info
        // callback.
        onHouseChanged(0, 0);
        gameContext.addScoreListener(this);
        gameContext.addLevelListener(this);
        gameContext.addHouseListener(this);
        gameContext.addAccelerateListener(this);
        onLevelChanged(gameContext.getLevel());

        soundToggle = view.findViewById(2131689818);
        // Selected means music on, so the toggle starts from the stored setting.
        soundToggle.setSelected(SoundManager.getInstance(view.getContext()).isBgmEnabled());
        soundToggle.setOnClickListener(this);

        String pic = userManager.getUserInfo().getProfilePic();
        // The avatar is only loaded when a profile picture is set. id() resets AQuery's request
        // options, which a fresh AQuery leaves null.
        if (!TextUtils.isEmpty(pic)) {
            // The AQuery arguments mean no memory cache, file cache on, scaled to the view's
            // target width, and a fallback image resource if loading fails.
            new AQuery(avatarImage).id(avatarImage).image(pic, false, true,
                    DensityUtils.getTargetWidth(avatarImage), 2130903199);
        }
    }

    public void removeListeners() {
        gameContext.removeScoreListener(this);
        gameContext.removeLevelListener(this);
        gameContext.removeHouseListener(this);
        gameContext.removeAccelerateListener(this);
        userManager.removeListener(this);
    }

    @Override
    public void onScoreChanged(double score, double delta) {
        // Both arguments are ignored: the text comes from GameContext, then the label pulses to
        // 1.1 times its size over 200 ms.
        goldText.setText(gameContext.getScoreText());
        AnimationHelper.pulseScale(goldText, 200, 1.1f);
    }

    @Override
    public void onAccelerate(int countdown) {
        // A countdown of -2 leaves the rate text as it is.
        if (countdown != -2) {
            speedText.setText(gameContext.getIncomeRateText() + "/秒");
        }
    }

    @Override
    public void onHouseChanged(int index, int type) {
        speedText.setText(gameContext.getIncomeRateText() + "/秒");
    }

    @Override
    public void onUserInfoChanged(UserInfo user) {
        pointsText.setText(AppConfig.coinName + ": " + UnitUtils.formatBasisPoints(user.getPoints()));
    }

    @Override
    public void onLevelChanged(int level) {
        // Level 3, for example, renders a red "Lv.3" followed by the name that GameContext gives
        // for store 3.
        String text = "当前等级：<font color='#ff0000'>Lv." + level + "</font> " + gameContext.getStore(level).getName();
        levelText.setText(Html.fromHtml(text));
    }

    private long lastClickTime;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The same 200 ms debounce as DockBar, shared by every clickable view in the header.
        if (lastClickTime + 200 > System.currentTimeMillis()) {
            Log.e("MainHeader", "重复点击");
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (id == 2131689813) {
            DeepLinkHandler.launchAction(v.getContext(), "user");
        } else if (id == 2131689815) {
            DeepLinkHandler.launchAction(v.getContext(), "work");
        } else if (id == 2131689814) {
            DeepLinkHandler.launchAction(v.getContext(), "sign");
        } else if (id == 2131689818) {
            SoundManager soundManager = SoundManager.getInstance(v.getContext());
            // One toggle drives both music and sound effects: flipping it sets both to the new
            // selected state, whatever each was before.
            soundToggle.setSelected(!soundToggle.isSelected());
            soundManager.setBgmEnabled(soundToggle.isSelected());
            soundManager.setSoundEnabled(soundToggle.isSelected());
        }
    }
}
