/*
 * Drives the main game screen. It holds a four-column grid of pigs with drag support, a claim
 * button whose label and hint follow the score against the cost of the best level, and the header,
 * dock and reward-popup helpers. The shared GameContext pushes score, house and level changes into
 * the listener methods. refreshState reloads the level and cost and replays the current score
 * through onScoreChanged. The fragment's own listeners are added in onViewCreated and removed in
 * onDestroy, while the SoundManager's listeners are added in onStart and removed in onStop.
 */
package net.caltano.tree;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.conf.UnitUtils;
import net.caltano.conf.AppConfig;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.LevelConfig;
import net.caltano.conf.game.SoundManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.game.drag.DragHelper;
import net.caltano.tree.home.DockBar;
import net.caltano.tree.home.MainHeader;
import net.caltano.tree.pig.PigAdapter;
import net.caltano.tree.popup.PopRewardContainer;
import net.caltano.tree.reward.RewardHelper;
import net.caltano.ui.BaseFragment;

public class MainFragment extends BaseFragment implements View.OnClickListener, GameContext.HouseListener, GameContext.LevelListener, GameContext.ScoreListener, DragHelper.DragListener {

    private TextView levelText;
    private TextView hintText;
    private View claimButton;
    private GameContext gameContext;
    private PigAdapter treeAdapter;
    /**
     * Best level from the last refreshState; the claim button buys at this level.
     */
    private int level;
    private SoundManager soundManager;
    private DockBar dockBar;
    private MainHeader headerCard;
    private PopRewardContainer popRewardContainer;
    private long lastClickTime;
    /**
     * Price of the store entry for level, compared against the score both for the labels and on
     * click.
     */
    private double cost;

    /**
     * Time of the last consumed back press; starting at 0, the first press always opens the exit
     * window.
     */
    private long lastBackPressTime;
    /**
     * True between onDragStart and onDragEnd, so score updates cannot replace the recycle labels
     * while dragging.
     */
    private boolean recycling = false;

    public MainFragment() {

    }

    /**
     * Must run after gameContext and both text views are set, since onScoreChanged writes to them;
     * the 0 passed as the added amount only redraws the labels.
     */
    private void refreshState() {
        level = gameContext.getBestLevel();
        cost = gameContext.getStore(level).getCost();
        onScoreChanged(gameContext.getScore(), 0);
    }

    @Override
    protected int getLayoutRes() {
        return net.caltano.base.R.layout.fragment_main;
    }

    @Override
    public boolean handleBack() {
        // Returns true (press consumed, toast shown) when more than 2200 ms have passed since the
        // last consumed press; a second press inside that window returns false so the host can go
        // on to exit.
        boolean handled = lastBackPressTime + 2200 < System.currentTimeMillis();
        if (handled) {
            lastBackPressTime = System.currentTimeMillis();
            showToast("再按一次退出");
        }
        return handled;
    }

    @Override
    public void onScoreChanged(double newScore, double add) {
        // With cost 200 and score 50 the else branch shows a progress of 0.25 through
        // formatPercent; with score 250 the level and cost are shown instead, and a click will
        // buy.
        if (!recycling) {
            if (newScore >= cost) {
                levelText.setText("Lv." + level);
                hintText.setText("消耗" + UnitUtils.formatCount(cost) + AppConfig.luckName);
            } else {
                double progress = newScore / cost;

                levelText.setText("领取免费福气");
                hintText.setText("福气值" + UnitUtils.formatPercent(progress));
            }
        }
    }

    @Override
    public void onHouseChanged(int index, int action) {
        // A house change can alter the best level and so the cost, hence the full refresh rather
        // than only a label update.
        refreshState();
        // Only action 7 is reported to the server, with the index of the changed house.
        if (action == 7) {
            new UserRequest(getHostContext()).reportBox(index);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        claimButton = view.findViewById(R.id.button_claim);
        levelText = (TextView) view.findViewById(R.id.level);
        hintText = (TextView) view.findViewById(R.id.hint);

        dockBar = new DockBar(view.findViewById(R.id.card_dock));
        headerCard = new MainHeader(view.findViewById(R.id.card_header));

        popRewardContainer = new PopRewardContainer((ViewGroup) view.findViewById(R.id.pop_container));

        // Initialize manager
        gameContext = GameContext.getInstance(getHostContext());

        /**
         * Initialize views
         */
        RecyclerView treeView = (RecyclerView) view.findViewById(R.id.tree);
        // DragHelper below reads touches on this same RecyclerView to drive drags over the grid,
        // using the trash and drag icons.
        treeView.setLayoutManager(new GridLayoutManager(view.getContext(), 4));
        treeAdapter = new PigAdapter(getHostContext());
        treeView.setAdapter(treeAdapter);

        ImageView trashIcon = (ImageView) view.findViewById(R.id.trash);
        ImageView dragIcon = (ImageView) view.findViewById(R.id.drag_icon);

        DragHelper dragHelper = new DragHelper(treeAdapter, trashIcon, dragIcon);
        treeView.setOnTouchListener(dragHelper);
        dragHelper.setListener(this);

        // Add listeners
        gameContext.addScoreListener(this);
        gameContext.addHouseListener(this);
        gameContext.addLevelListener(this);

        claimButton.setOnClickListener(this);

        // Runs last because it needs gameContext and the text views set above.
        refreshState();
    }

    @Override
    public void onDragStart(LevelConfig lc) {
        // Set first so that any score change during the drag leaves the recycle labels alone; the
        // hint's compound drawables are cleared as well.
        recycling = true;
        levelText.setText("立即回收");
        hintText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        hintText.setText("可回收" + gameContext.getStore(lc.getLevel()).getSaleValueText() + "福气值");
    }

    @Override
    public void onLevelChanged(int level) {
        // Each level change is reported to the server through a new UserRequest.
        new UserRequest(getHostContext()).reportLevel(level);
    }

    @Override
    public void onDragEnd() {
        recycling = false;
        refreshState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When there is no host context, sound setup and music resume are skipped for this start.
        if (getHostContext() != null) {
            // Initialize manager
            gameContext = GameContext.getInstance(getHostContext());

            // Add listeners
            soundManager = SoundManager.getInstance(getHostContext());
            gameContext.addScoreListener(soundManager);
            gameContext.addHouseListener(soundManager);
            gameContext.addLevelListener(soundManager);

            // Resume
            soundManager.resumeBgm();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove listeners
        if (soundManager != null) {
            // soundManager stays null until onStart has run with a host context, and then there is
            // nothing to pause or remove.
            soundManager.pauseBgm();

            gameContext.removeScoreListener(soundManager);
            gameContext.removeHouseListener(soundManager);
            gameContext.removeLevelListener(soundManager);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks within 400 ms of the last accepted one are dropped and logged, so a double tap
        // cannot buy twice.
        if (lastClickTime + 400 > System.currentTimeMillis()) {
            Log.e("MainFragment", "重复点击");
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // When the score covers the cost, the house for the best level is bought; otherwise a
        // reward prompt is opened for the full cost.
        if (view.getId() == R.id.button_claim) {
            // Check house
            if (gameContext.getScore() >= cost) {
                gameContext.buyHouse(level);
            } else {
                // Show reward
                RewardHelper.showScoreReward(getHostContext(), cost);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        treeAdapter.releaseHolders();
        // Removes this fragment from all three GameContext listener lists so that the shared
        // context stops calling into a destroyed view.
        if (gameContext != null) {
            gameContext.removeScoreListener(this);
            gameContext.removeHouseListener(this);
            gameContext.removeLevelListener(this);
        }
        headerCard.removeListeners();
        dockBar.release();
        popRewardContainer.detach();
        Log.d("MainFragment", "onDestroy");
    }
}
