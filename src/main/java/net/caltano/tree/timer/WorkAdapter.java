/*
 * Shows a list of WorkTask rows, each in a WorkHolder. onCreateViewHolder and onBindViewHolder
 * delegate to createHolder and bind.
 */
package net.caltano.tree.timer;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class WorkAdapter extends RecyclerView.Adapter {

    private List<WorkTask> works;

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setWorks is called.
        return works == null ? 0 : works.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((WorkHolder) holder, position);
    }

    /**
     * Does not notify the view; callers such as WorkFragment call notifyDataSetChanged afterwards.
     */
    public void setWorks(List<WorkTask> works) {
        this.works = works;
    }

    public void bind(WorkHolder holder, int position) {
        holder.bind(works.get(position));
    }

    public WorkHolder createHolder(ViewGroup parent, int viewType) {
        return new WorkHolder(parent);
    }
}
