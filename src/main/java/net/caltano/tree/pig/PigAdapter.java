/*
 * HouseAdapter variant that only decides which holder each view type gets and keeps everything
 * else from HouseAdapter.
 */
package net.caltano.tree.pig;

import android.content.Context;
import android.view.ViewGroup;

import net.caltano.conf.game.GameContext;
import net.caltano.game.adapter.HouseAdapter;
import net.caltano.game.adapter.HouseViewHolder;

public class PigAdapter extends HouseAdapter implements GameContext.HouseListener {
    public PigAdapter(Context context) {
        super(context);
    }

    @Override
    public HouseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPigHolder(parent, viewType);
    }

    public HouseViewHolder createPigHolder(ViewGroup parent, int viewType) {
        HouseViewHolder holder;
        // View types 1 and 2 both get the empty BlankPigHolder; every other type, including 0 and
        // unknown values, gets a PigHolder with its score timer.
        switch (viewType) {
            case 1:
            case 2:
                holder = new BlankPigHolder(parent);
                break;
            default:
                holder = new PigHolder(parent);
                break;
        }
        return holder;
    }

}
