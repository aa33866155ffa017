/*
 * Backs the shop list with the store entries held by the shared GameContext. The row count is the
 * store count, and each row binds one entry to a ShopItemHolder.
 */
package net.caltano.tree.shop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import net.caltano.conf.game.GameContext;

public class ShopAdapter extends RecyclerView.Adapter {

    private GameContext gameData;

    public ShopAdapter(Context context) {
        gameData = GameContext.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return gameData.getStoreCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShopItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindItem(ShopItemHolder holder, int index) {
        // Store entries are looked up from 1, so position 0 shows entry 1. ShopFragment depends on
        // this when it notifies position level - 1.
        holder.setItem(gameData.getStore(index + 1));
    }

    public ShopItemHolder createHolder(ViewGroup parent, int viewType) {
        return new ShopItemHolder(parent);
    }
}
