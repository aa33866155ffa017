/*
 * Placeholder cell for the house grid that only inflates its own layout; bind and recycle do
 * nothing, so it holds no data or timers.
 */
package net.caltano.tree.pig;

import android.view.ViewGroup;

import net.caltano.conf.game.LevelConfig;
import net.caltano.game.adapter.HouseViewHolder;
import net.caltano.util.DensityUtils;

public class BlankPigHolder extends HouseViewHolder {
    public BlankPigHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent, 2130968645));
    }

    @Override
    public void bind(LevelConfig pigInfo) {

    }

    @Override
    public void recycle() {

    }
}
