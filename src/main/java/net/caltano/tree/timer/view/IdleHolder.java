package net.caltano.tree.timer.view;

import android.view.View;

import net.caltano.tree.timer.WorkTask;
import net.caltano.util.DateUtils;

/**
 * No work is running: the timer stands at zero.
 */
public class IdleHolder extends CountdownHolder {

    public IdleHolder(View view) {
        super(view);
    }

    @Override
    public void bind(WorkTask task) {
        timeView.setText(DateUtils.formatTime(0));
    }
}
