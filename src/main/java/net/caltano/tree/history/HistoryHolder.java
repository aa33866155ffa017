/*
 * Row view for one history entry; each bind fills a title, a formatted timestamp and a signed
 * point amount from a HistoryItem.
 */
package net.caltano.tree.history;

import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caltano.conf.UnitUtils;
import net.caltano.util.DateUtils;
import net.caltano.util.DensityUtils;

public class HistoryHolder extends RecyclerView.ViewHolder {
    private TextView titleText,timeText,pointsText;
    public HistoryHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent,2130968646));
        titleText = (TextView) itemView.findViewById(R.id.title);
        timeText = (TextView) itemView.findViewById(net.caltano.base.R.id.time);
        pointsText = (TextView) itemView.findViewById(2131689766);
    }

    public void bind(HistoryItem item) {
        titleText.setText(item.getTitle());
        // The raw time value is handed to DateUtils unchanged, so its unit is whatever that
        // formatter expects.
        timeText.setText(DateUtils.formatDateTime(item.getTime()));
        // Only positive amounts get a "+" prefix; negative ones carry their own "-".
        if (item.getPoints()>0) {
            pointsText.setText("+"+UnitUtils.formatBasisPoints(item.getPoints()));
        } else {
            // Zero and negative amounts are shown exactly as formatted, with no sign added.
            pointsText.setText(UnitUtils.formatBasisPoints(item.getPoints()));
        }
    }
}
