/*
 * Feeds a RecyclerView with houses read from the shared GameContext, fixing the item count once at
 * construction from the context's house count. Each bound holder is remembered by position so
 * releaseHolders can recycle them later, and a change callback from the context rebinds just the
 * changed position. The adapter subscribes to the context in its constructor and unsubscribes when
 * detached from its RecyclerView. View types separate empty slots from houses with a negative
 * level and ordinary houses.
 */
package net.caltano.game.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.LevelConfig;

/**
 * Registers as a house listener on creation and unregisters in onDetachedFromRecyclerView(RecyclerView).
 */
public abstract class HouseAdapter extends RecyclerView.Adapter<HouseViewHolder> implements GameContext.HouseListener {
    private GameContext manager;
    private int itemCount;
    private HouseViewHolder[] holders;
    public HouseAdapter(Context context){
        manager = GameContext.getInstance(context);
        manager.addHouseListener(this);
        // Read once, so later changes to the context's house count resize neither the list nor the
        // holders array.
        itemCount = manager.getHouseCount();
        holders = new HouseViewHolder[itemCount];
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        LevelConfig h = manager.getHouse(position);
        if (h==null){
            return 2;
        }
        else if (h.getLevel()<0){
            return 1;
        }
        return 0;
    }

    @Override
    public void onHouseChanged(int index, int changeType) {
        // changeType is ignored; every kind of change simply rebinds the row at index.
        notifyItemChanged(index);
    }

    @Override
    public void onViewRecycled(HouseViewHolder holder) {
        super.onViewRecycled(holder);
        // Lets the concrete holder undo what bind set up before the view is reused.
        holder.recycle();
        Log.d("HouseAdapter","onViewRecycled");
    }

    @Override
    public void onBindViewHolder(HouseViewHolder holder, int position) {
        holder.bind(manager.getHouse(position));
        // Remembered so releaseHolders can reach it; the array has exactly itemCount slots,
        // matching getItemCount.
        holders[position] = holder;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        manager.removeHouseListener(this);
    }

    /**
     * Slots are cleared after recycling, so a second call recycles nothing again.
     */
    public void releaseHolders(){
        for (int i=0;i<holders.length;i++){
            if (holders[i]!=null){
                holders[i].recycle();
                holders[i]=null;
            }
        }
    }
}
