/*
 * Base row holder for the house grid; bind may receive null for an empty slot, and recycle undoes
 * bind.
 */
package net.caltano.game.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.caltano.conf.game.LevelConfig;

public abstract class HouseViewHolder extends RecyclerView.ViewHolder {
    public HouseViewHolder(View itemView) {
        super(itemView);
    }
    public abstract void bind(LevelConfig house);
    public abstract void recycle();
}
