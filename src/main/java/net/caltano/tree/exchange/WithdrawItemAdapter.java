/*
 * Grid adapter for withdraw options. Each row gets a WithdrawHolder that is bound to the item at
 * its position and given the shared listener. selectItem rewrites every item's selected flag so
 * that only the given item stays selected.
 */
package net.caltano.tree.exchange;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class WithdrawItemAdapter extends RecyclerView.Adapter {

    private WithdrawHolder.WithdrawListener listener;
    private List<WithdrawItem> items;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((WithdrawHolder) holder, position);
    }

    public void setItems(List<WithdrawItem> items) {
        this.items = items;
    }

    public void setListener(WithdrawHolder.WithdrawListener listener) {
        this.listener = listener;
    }

    public void bindItem(WithdrawHolder holder, int pos) {
        holder.bind(items.get(pos));
        // The listener is set on every bind, so a recycled holder reports to whatever listener the
        // adapter holds at that moment.
        holder.setListener(listener);
    }

    public void selectItem(WithdrawItem item) {
        // Compares by identity, so an item that is not in the list leaves every item unselected.
        // It also needs setItems to have supplied a non-null list.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(items.get(i) == item);
        }
        notifyDataSetChanged();
    }

    public WithdrawHolder createHolder(ViewGroup parent, int viewType) {
        return new WithdrawHolder(parent);
    }

}
