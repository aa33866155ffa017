/*
 * Shows daily and game tasks in two tabs that share one list. onViewCreated sends a task-list
 * request with this fragment as its listener. The annotated add methods take parsed task_daily,
 * task_game and sign entries into separate lists. onError, the request's callback, then sorts the
 * daily tasks and shows the active tab. Tab taps swap which list the adapter holds.
 */
package net.caltano.tree.task;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.caltano.animation.AnimationHelper;
import net.caltano.conf.user.UserRequest;
import net.caltano.json.JsonProperty;
import net.caltano.tree.R;
import net.caltano.tree.sign.SignInInfo;
import net.caltano.ui.BaseFragment;

public class TaskFragment extends BaseFragment implements View.OnClickListener, UserRequest.ErrorListener {
    /**
     * Tracks the active tab so that onError shows the right list even if the response arrives
     * after a tab switch.
     */
    private boolean showDaily = true;
    private TaskAdapter adapter;
    private List<SignInInfo> signIns = new ArrayList<>();
    private List<TaskInfo> dailyTasks = new ArrayList<>();
    private List<TaskInfo> gameTasks = new ArrayList<>();
    private View closeButton;
    private TextView gameTab;
    private TextView dailyTab;
    private float textSize;

    private void loadTasks() {
        UserRequest request = new UserRequest(getContext(), this);
        request.requestTaskList();
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_task;
    }

    @Override
    public boolean handleBack() {
        closeButton.setVisibility(View.INVISIBLE);
        return super.handleBack();
    }

    @Override
    public boolean close() {
        closeButton.setVisibility(View.INVISIBLE);
        return super.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        adapter = new TaskAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        dailyTab = (TextView) view.findViewById(R.id.tab_daily);
        gameTab = (TextView) view.findViewById(R.id.tab_game);
        dailyTab.setOnClickListener(this);
        gameTab.setOnClickListener(this);
        // The base size is read once, before any tab is enlarged. selectTab scales from this
        // stored value, so repeated calls never compound the enlargement.
        textSize = dailyTab.getTextSize();
        // Only the daily tab is restyled here. The game tab keeps its layout styling until a tab
        // is tapped.
        selectTab(dailyTab, true);
        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        view.findViewById(R.id.mask).setOnClickListener(this);
        AnimationHelper.fadeIn(closeButton, 300, view.getResources().getInteger(R.integer.anim_duration));
        loadTasks();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close || id == R.id.mask) {
            close();
        } else if (id == R.id.tab_daily) {
            showDaily = true;
            selectTab(dailyTab, true);
            selectTab(gameTab, false);
            // Each tab hands over its own list, so tasks added to that list later show up on the
            // next notify.
            adapter.setTasks(dailyTasks);
            adapter.notifyDataSetChanged();
        } else if (id == R.id.tab_game) {
            showDaily = false;
            selectTab(dailyTab, false);
            selectTab(gameTab, true);
            adapter.setTasks(gameTasks);
            adapter.notifyDataSetChanged();
        }
    }

    public void selectTab(TextView view, boolean select) {
        view.setSelected(select);
        // Sizes are in pixels and truncated to int. With a 40 px base, the selected tab gets 44 px
        // text and 22 px padding top and bottom, and the other tab gets 40 px and 20 px.
        int size = (int) (select ? textSize * 1.1f : textSize);
        int padding = size / 2;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setPadding(0, padding, 0, padding);
    }


    @JsonProperty("task_daily")
    public void addDailyTask(TaskInfo task) {
        // Each task is tagged with its group, which TaskViewHolder sends back when claiming it.
        // Any "type" value parsed into the task is overwritten.
        task.setType("daily");
        dailyTasks.add(task);
    }

    @JsonProperty("task_game")
    public void addGameTask(TaskInfo task) {
        task.setType("game");
        gameTasks.add(task);
    }

    @JsonProperty("sign")
    public void addSignInInfo(SignInInfo signInInfo) {
        signIns.add(signInInfo);
    }

    /**
     * Runs when the request returns, whatever the code. Only the daily list is sorted, and game
     * tasks keep their arrival order.
     */
    @Override
    public void onError(int code) {
        // Unfinished tasks first, then by id
        Collections.sort(dailyTasks, new Comparator<TaskInfo>() {
            @Override
            public int compare(TaskInfo o1, TaskInfo o2) {
                if (o2.isFinished() && !o1.isFinished()) {
                    return -1;
                } else if (o1.isFinished() && !o2.isFinished()) {
                    return 1;
                } else {
                    // When the finished states match, the lower id comes first. For example, id 3
                    // sorts before id 7 because 3 - 7 is negative.
                    return o1.getId() - o2.getId();
                }
            }
        });
        if (showDaily) {
            adapter.setTasks(dailyTasks);
        } else {
            adapter.setTasks(gameTasks);
        }
        adapter.notifyDataSetChanged();
    }
}
