package net.caltano.tree.timer.view;

import android.view.View;

import net.caltano.tree.timer.WorkContext;
import net.caltano.tree.timer.WorkTask;
import net.caltano.util.DateUtils;

/**
 * Counts the running work down each second. When the time is up WorkContext tells its listener,
 * which then shows the idle holder and the claim.
 */
public class WorkingHolder extends CountdownHolder implements Runnable {

    public WorkingHolder(View view) {
        super(view);
    }

    @Override
    public void bind(WorkTask task) {
        run();
    }

    @Override
    public void run() {
        if (isOwner()) {
            WorkContext workContext = WorkContext.getInstance(timeView.getContext());
            int remaining = workContext.getRemainingTime();
            if (remaining > 0) {
                timeView.setText(DateUtils.formatTime(remaining));
                timeView.postDelayed(this, 1000);
            } else {
                workContext.notifyFinished();
            }
        }
    }
}
