/*
 * Shows a list of HistoryItem entries in a RecyclerView, one HistoryHolder per row; the list comes
 * from setItems, and an unset list displays as empty.
 */
package net.caltano.tree.history;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {

    private List<HistoryItem> items;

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
        // The cast holds because createHolder only ever builds a HistoryHolder, whatever the view
        // type.
        bindItem((HistoryHolder) holder, position);
    }

    public void setItems(List<HistoryItem> items) {
        // Keeps the caller's list reference and does not notify, so the caller must call
        // notifyDataSetChanged itself.
        this.items = items;
    }

    public void bindItem(HistoryHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public HistoryHolder createHolder(ViewGroup parent, int type) {
        return new HistoryHolder(parent);
    }
}
