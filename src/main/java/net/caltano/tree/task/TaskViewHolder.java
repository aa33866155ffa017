/*
 * Shows one task row with its title, reward, progress and claim button. A tap sends a claim with
 * the task's group and id, then disables the button. The request's onError callback marks the
 * bound TaskInfo as claimed, and on code 0 it also adds the task's score to the game. setTaskInfo
 * must run before any tap, because onClick reads the bound task.
 */
package net.caltano.tree.task;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.caltano.conf.UnitUtils;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.user.UserRequest;
import net.caltano.json.JsonProperty;
import net.caltano.tree.R;
import net.caltano.util.DensityUtils;

public class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, UserRequest.ErrorListener {
    private TextView titleText;
    private TextView countText;
    private TextView rewardText;
    private ProgressBar progressBar;
    private TextView actionButton;
    private TaskInfo task;

    public TaskViewHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent, R.layout.view_item_task));
        titleText = (TextView) itemView.findViewById(android.support.design.R.id.title);
        rewardText = (TextView) itemView.findViewById(R.id.reward);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        countText = (TextView) itemView.findViewById(R.id.count);
        actionButton = (TextView) itemView.findViewById(R.id.action);
        // The button stays disabled until setTaskInfo enables it for a claimable task.
        actionButton.setEnabled(false);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onError(int code) {
        // Whatever the code, the shared TaskInfo is changed here. A later rebind, such as after
        // scrolling, therefore shows the task as claimed and not claimable.
        task.setButton("已领取");
        // "enable" = false marks the task as finished
        task.setEnable(false);
        actionButton.setSelected(true);
        actionButton.setText(task.getButton());
        // Score is granted only on code 0 and only when it is positive. Points rewards are not
        // added here.
        if (code == 0) {
            if (task.getScore() > 0) {
                GameContext.getInstance(actionButton.getContext()).addScore(task.getScore());
            }
        }
    }

    @Override
    public void onClick(View v) {
        UserRequest request = new UserRequest(v.getContext(), this);
        request.claimTask(task.getType(), task.getId());
        actionButton.setText("正在领取");
        actionButton.setEnabled(false);
    }

    @JsonProperty("task")
    public void setTaskInfo(TaskInfo taskInfo) {
        this.task = taskInfo;
        titleText.setText(taskInfo.getTitle());
        // Points take precedence over score when both are positive. When neither is positive, the
        // reward text and icon keep whatever an earlier bind of this recycled holder set.
        if (taskInfo.getPoints() > 0) {
            rewardText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_credit_bean, 0, 0, 0);
            rewardText.setText(UnitUtils.formatBasisPoints(taskInfo.getPoints()));
        } else if (taskInfo.getScore() > 0) {
            rewardText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_credit_points, 0, 0, 0);
            rewardText.setText(UnitUtils.formatCount(taskInfo.getScore()));
        }
        progressBar.setMax(taskInfo.getTarget());
        progressBar.setProgress(taskInfo.getCount());
        // Example: count 3 of target 5 shows "3/5" with the bar at three fifths.
        countText.setText(taskInfo.getCount() + "/" + taskInfo.getTarget());
        actionButton.setText(taskInfo.getButton());
        // The button is enabled only when the task is complete and not finished. Its selected
        // state marks a finished task.
        actionButton.setEnabled(taskInfo.isClaimable());
        actionButton.setSelected(taskInfo.isFinished());

    }
}
