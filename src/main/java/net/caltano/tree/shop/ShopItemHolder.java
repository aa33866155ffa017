package net.caltano.tree.shop;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.conf.AppConfig;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.RoleConfig;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.tree.R;
import net.caltano.tree.reward.RewardHelper;
import net.caltano.ui.BaseActivity;
import net.caltano.util.DensityUtils;

public class ShopItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, UserRequest.ErrorListener {

    private GameContext gameData;
    private ImageView iconView;
    private TextView nameText;
    private TextView levelText;
    private TextView buyButton;
    private RoleConfig item;

    public ShopItemHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent, R.layout.view_item_shop));
        gameData = GameContext.getInstance(parent.getContext());
        iconView = (ImageView) itemView.findViewById(net.caltano.base.R.id.icon);
        nameText = (TextView) itemView.findViewById(R.id.name);
        levelText = (TextView) itemView.findViewById(R.id.level);
        buyButton = (TextView) itemView.findViewById(R.id.action);
        buyButton.setOnClickListener(this);
    }

    /**
     * A null item is stored, but the views keep what was last bound. Levels already reached and
     * available show their price; the others show "未解锁", tappable to buy with coins only for a
     * level already reached.
     */
    public void setItem(RoleConfig item) {
        this.item = item;
        if (item != null) {
            levelText.setText("Lv." + item.getLevel());
            iconView.setImageResource(item.getIconId());
            nameText.setText(item.getName());
            if (item.getLevel() <= gameData.getLevel() && gameData.isLevelAvailable(item.getLevel())) {
                buyButton.setText(item.getCostText());
                buyButton.setEnabled(true);
            } else {
                buyButton.setText("未解锁");
                buyButton.setEnabled(item.getLevel() <= gameData.getLevel());
            }
        }
    }

    @Override
    public void onError(int code) {
        // Only code 0 grants the house bought with coins. Any code then rebinds the row, so the
        // button pending purchase is enabled again.
        if (code == 0) {
            gameData.pointsBuyHouse(item.getLevel());
        }
        setItem(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action) {
            // Available levels are bought with score. When score is short, the video offer uses
            // the cost of the store entry at the current available level, not the tapped one.
            if (gameData.isLevelAvailable(item.getLevel())) {
                if (gameData.getScore() >= item.getCost()) {
                    gameData.purchase(item.getLevel());
                } else {
                    //显示福气值获取方式或者视频快速获取福气值
                    RewardHelper.showScoreReward(v.getContext(), gameData.getStore(gameData.getAvailableLevel()).getCost());
                }
            } else {
                // Coin purchases are checked in order: at most three per day, a free house slot
                // (-1 means none), then enough coins for the item's coin price. The first failure
                // shows a toast and stops.
                if (gameData.getPointsBuyCount() >= 3) {
                    BaseActivity.showToast("每天只能使用" + AppConfig.coinName + "购买3次");
                    return;
                }
                if (gameData.findEmptyHouseIndex() == -1) {
                    BaseActivity.showToast("你的猪屋满了，请合成或回收");
                    return;
                }
                if (item.getCoinPrice() > UserManager.getInstance(v.getContext()).getUserInfo().getPoints()) {
                    BaseActivity.showToast(AppConfig.coinName + "不足");
                    return;
                }
                UserRequest request = new UserRequest(v.getContext(), this);
                request.buyRole(item.getLevel(), item.getCoinPrice());
                // The button stays disabled while the request is pending, so repeated taps cannot
                // send it twice.
                v.setEnabled(false);
            }
        }
    }
}
