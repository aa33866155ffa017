/*
 * Shows the shop as a list over a mask, scrolled near the player's level. GameContext listeners
 * keep the rows in step with house changes. Listeners are added in onViewCreated and removed in
 * onDestroyView, so each view lifecycle pairs one add with one remove. Tapping the close button or
 * the mask closes the fragment, and both back and close hide the close button before the base
 * class handles them.
 */
package net.caltano.tree.shop;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.caltano.animation.AnimationHelper;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.LevelConfig;
import net.caltano.tree.R;
import net.caltano.ui.BaseFragment;

public class ShopFragment extends BaseFragment implements View.OnClickListener, GameContext.HouseListener, GameContext.ScoreListener {
    private ShopAdapter adapter;
    private GameContext gameData;
    private View closeButton;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_shop;
    }

    @Override
    public boolean handleBack() {
        closeButton.setVisibility(View.INVISIBLE);
        return super.handleBack();
    }

    @Override
    public boolean close() {
        closeButton.setVisibility(View.INVISIBLE);
        return super.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new ShopAdapter(getContext());
        recyclerView.setAdapter(adapter);
        gameData = GameContext.getInstance(getContext());
        gameData.addScoreListener(this);
        // The list scrolls so that the current level sits a few rows down. At level 10 it starts
        // at position 4, which shows entry 5. Levels 6 and below stay at the top.
        int scrollToIndex = gameData.getLevel() - 6;
        if (scrollToIndex > 0) {
            recyclerView.scrollToPosition(scrollToIndex);
        }
        gameData.addHouseListener(this);
        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        view.findViewById(R.id.mask).setOnClickListener(this);
        AnimationHelper.fadeIn(closeButton, 300, view.getResources().getInteger(R.integer.anim_duration));
    }

    @Override
    public void onScoreChanged(double score, double delta) {

    }

    @Override
    public void onHouseChanged(int houseIndex, int type) {
        // A house change refreshes only the row for that house's level, at position level - 1
        // because store entries count from 1. A null lookup refreshes nothing.
        LevelConfig level = gameData.getHouse(houseIndex);
        if (level != null) {
            int index = level.getLevel();
            adapter.notifyItemChanged(index - 1);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close || id == R.id.mask) {
            close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are removed here because the GameContext instance is shared and would
        // otherwise keep calling this fragment after its views are gone.
        gameData.removeHouseListener(this);
        gameData.removeScoreListener(this);
    }
}
