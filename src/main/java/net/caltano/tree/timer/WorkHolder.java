/*
 * Renders one work task row with an icon, name, duration, reward and an action button whose label
 * follows the task's state in WorkContext. bind fills the views and caches the WorkContext
 * singleton, and refreshButton recomputes the button. onClick either claims a reward, refuses
 * while another task is unclaimed or running, or starts the task. Server claims report back
 * through onError, which refreshes the button.
 */
package net.caltano.tree.timer;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.base.R;
import net.caltano.conf.user.UserRequest;
import net.caltano.tree.MainActivity;
import net.caltano.util.DateUtils;
import net.caltano.util.DensityUtils;

public class WorkHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        UserRequest.ErrorListener {

    private final ImageView icon;
    private final TextView titleView;
    private final TextView timeView;
    private final TextView rewardView;
    private final TextView actionButton;
    private WorkTask work;
    private WorkContext workContext;

    public WorkHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent, 2130968651));
        icon = (ImageView) itemView.findViewById(R.id.icon);
        titleView = (TextView) itemView.findViewById(android.support.design.R.id.title);
        timeView = (TextView) itemView.findViewById(R.id.time);
        rewardView = (TextView) itemView.findViewById(2131689804);
        actionButton = (TextView) itemView.findViewById(2131689765);
        actionButton.setOnClickListener(this);
    }

    public void bind(WorkTask work) {
        // Finds the icon by name, "i_work_" plus the task key, among mipmap resources;
        // getIdentifier yields 0 when no such resource exists.
        int resId = icon.getResources().getIdentifier("i_work_" + work.getKey(), "mipmap", icon.getContext().getPackageName());
        icon.setImageResource(resId);
        titleView.setText(work.getName());
        timeView.setText(DateUtils.formatMinutes(work.getTime()));
        rewardView.setText(work.getRewardText() + work.getRewardIcon());
        this.work = work;
        this.workContext = WorkContext.getInstance(itemView.getContext());
        refreshButton();
    }

    @Override
    public void onError(int errno) {
        // A non-negative code drops the task from WorkContext. In every case the button is
        // recomputed, which re-enables it after the claiming state.
        if (errno >= 0) {
            workContext.cancelWork(work.getKey());
        }
        refreshButton();
    }

    @Override
    public void onClick(View view) {
        Log.d("WorkHolder", work.getKey());
        // A selected button means refreshButton found the task claimable. With a positive score
        // the reward is shown at once; otherwise a server claim is sent and the button stays
        // disabled until onError.
        if (actionButton.isSelected()) {
            if (work.getScore() > 0) {
                workContext.cancelWork(work.getKey());
                work.setTitle("恭喜获得奖励" + work.getRewardText());
                work.setButton("福气值翻倍 X2");
                MainActivity.showReward(work);
                refreshButton();
            } else {
                // 领取奖励
                UserRequest request = new UserRequest(view.getContext(), this);
                request.claimWork(work.getId());
                actionButton.setEnabled(false);
                actionButton.setText("领取中");
            }

        } else if (workContext.isFinished()) {
            MainActivity.showToast("请先领取奖励");
        } else {
            if (!workContext.startWork(work.getKey())) {
                MainActivity.showToast("正在工作中");
            }
            refreshButton();
        }
    }

    public void refreshButton() {
        // Resets both flags first so a recycled row does not keep the earlier state. The checks
        // run in order, so a claimable task wins over a disabled or current one.
        actionButton.setSelected(false);
        actionButton.setEnabled(true);
        if (workContext.isClaimable(work.getKey())) {
            actionButton.setText("领奖励");
            actionButton.setSelected(true);
        } else if (!work.isEnable()) {
            actionButton.setText("已完成");
            actionButton.setEnabled(false);
        } else if (!workContext.isCurrent(work.getKey())) {
            actionButton.setText("去挣钱");
        } else {
            actionButton.setText("挣钱中");
            actionButton.setEnabled(false);
        }
    }
}
