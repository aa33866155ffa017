package net.caltano.tree.timer.view;

import android.view.View;
import android.widget.TextView;

import net.caltano.tree.timer.WorkTask;

/**
 * Shows the work timer in the time view of the work page. The newest holder owns the view, so a
 * countdown of an earlier one stops.
 */
public abstract class CountdownHolder {
    protected final TextView timeView;

    public CountdownHolder(View view) {
        timeView = (TextView) view.findViewById(net.caltano.base.R.id.time);
        timeView.setTag(this);
    }

    protected boolean isOwner() {
        return timeView.getTag() == this;
    }

    public abstract void bind(WorkTask task);
}
