/*
 * Lists TaskInfo entries in TaskViewHolder rows. The adapter keeps the caller's list itself, so
 * later changes to that list appear after the next notify.
 */
package net.caltano.tree.task;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter {

    private List<TaskInfo> tasks;

    @Override
    public int getItemCount() {
        // With no list set yet the count is zero, so the adapter can be attached before any data
        // arrives.
        return tasks != null ? tasks.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTask((TaskViewHolder) holder, position);
    }

    /**
     * This does not notify. Callers follow it with notifyDataSetChanged.
     */
    public void setTasks(List<TaskInfo> tasks) {
        this.tasks = tasks;
    }

    public void bindTask(TaskViewHolder holder, int position) {
        TaskInfo task = tasks.get(position);
        holder.setTaskInfo(task);
    }

    public TaskViewHolder createHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(parent);
    }
}
