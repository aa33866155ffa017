/*
 * Feeds a list of exchange records to a RecyclerView: each row gets a new ExchangeRecordHolder,
 * and binding hands the record at that position to the holder.
 */
package net.caltano.tree.exchange;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class ExchangeRecordAdapter extends RecyclerView.Adapter {

    private List<ExchangeRecord> items;

    @Override
    public int getItemCount() {
        // A null list is the state before setItems is called, and it counts as empty, so the view
        // shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ExchangeRecordHolder) holder, position);
    }

    /**
     * Keeps the caller's list reference as it is; the caller has to call notifyDataSetChanged
     * after swapping it so the RecyclerView redraws.
     */
    public void setItems(List<ExchangeRecord> items) {
        this.items = items;
    }

    public void bindItem(ExchangeRecordHolder holder, int pos) {
        holder.bind(items.get(pos));
    }

    public ExchangeRecordHolder createHolder(ViewGroup parent, int viewType) {
        return new ExchangeRecordHolder(parent);
    }
}
