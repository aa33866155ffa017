/*
 * Lists work tasks and shows whether one is running. On view creation it sets up the list, becomes
 * the WorkContext listener, draws the status icon and sends a UserRequest for the work list. Tasks
 * appended by addWorkInfo are handed to WorkContext and the adapter in onError. onWorkChanged
 * compares each reported task with the last key seen and redraws only on a change.
 */
package net.caltano.tree.timer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.caltano.animation.AnimationHelper;
import net.caltano.conf.ApiEndpoints;
import net.caltano.conf.user.UserRequest;
import net.caltano.json.JsonProperty;
import net.caltano.tree.timer.view.CountdownHolder;
import net.caltano.tree.timer.view.IdleHolder;
import net.caltano.tree.timer.view.WorkingHolder;
import net.caltano.ui.BaseFragment;
import net.caltano.util.DensityUtils;

public class WorkFragment extends BaseFragment implements View.OnClickListener, UserRequest.ErrorListener, WorkContext.WorkListener {

    private WorkAdapter adapter;
    private ImageView statusIcon;
    private List<WorkTask> works;
    private WorkContext workContext;
    private String currentId;

    /**
     * Uses WorkingHolder when WorkContext reports a current task and IdleHolder otherwise, both
     * bound over the fragment's whole view, and sets a matching status image.
     */
    private void refreshIcon() {
        WorkTask task = workContext.getCurrentWork();
        CountdownHolder holder;
        if (task != null) {
            holder = new WorkingHolder(getView());
            statusIcon.setImageResource(2130903237);
        } else {
            holder = new IdleHolder(getView());
            statusIcon.setImageResource(2130903238);
        }
        holder.bind(task);
    }

    private void fetchWorks() {
        // The list is replaced before each request, so tasks from an earlier fetch are not kept.
        works = new ArrayList<>();
        UserRequest request = new UserRequest(getContext(), this);
        request.sendRequest(ApiEndpoints.WORK_LIST);
    }

    @Override

    protected int getLayoutRes() {
        return 2130968641;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new WorkAdapter();
        RecyclerView recycler = (RecyclerView) view.findViewById(2131689752);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        view.findViewById(2131689751).setOnClickListener(this);
        statusIcon = (ImageView) view.findViewById(2131689794);
        workContext = WorkContext.getInstance(getContext());
        workContext.setListener(this);
        refreshIcon();
        fetchWorks();
    }

    @Override
    public void onWorkChanged(WorkTask task) {
        // Redraws only on a change, either null after a key or a key different from the stored
        // one. For example, two reports of the same key in a row redraw once.
        if ((task == null && currentId != null)
                || (task != null && !task.getKey().equals(currentId))) {
            refreshIcon();
            adapter.notifyDataSetChanged();
        }
        if (task == null) {
            currentId = null;
        } else {
            currentId = task.getKey();
        }
    }

    @JsonProperty("list")
    public void addWorkInfo(WorkTask task) {
        works.add(task);
    }

    @Override
    public void onError(int errno) {
        // With no task added, nothing is registered and the list stays empty. Otherwise
        // onWorkChanged runs with the current work, so the icon matches the newly registered
        // tasks.
        if (!works.isEmpty()) {
            workContext.registerWorks(works);
            adapter.setWorks(works);
            adapter.notifyDataSetChanged();
            onWorkChanged(workContext.getCurrentWork());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Spins the icon around a pivot at half its width and 45% of its height while the fragment
        // is resumed; onPause clears the animation.
        AnimationHelper.rotateRepeat(statusIcon,
                DensityUtils.getWidth(statusIcon)/2,
                (int)(DensityUtils.getHeight(statusIcon) * 0.45F),
                900, 5);
    }

    @Override
    public void onPause() {
        super.onPause();
        statusIcon.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The singleton outlives this view, so dropping the listener stops callbacks into a
        // destroyed fragment.
        workContext.setListener(null);
    }
}
