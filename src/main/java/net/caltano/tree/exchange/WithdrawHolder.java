/*
 * Shows one withdrawal option in a RecyclerView row and reports taps on the whole row to a
 * WithdrawListener. bind stores the item and copies its tag, title, description and enabled and
 * selected flags into the inflated views. onClick then hands that same stored item to the
 * listener, so bind must run before a click can be forwarded.
 */
package net.caltano.tree.exchange;

import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caltano.util.DensityUtils;

public class WithdrawHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView tagView;
    private final TextView titleView;
    private final TextView descView;

    public interface WithdrawListener {
        void onWithdraw(WithdrawItem item);
    }

    private WithdrawItem item;

    /**
     * Must be set before the row is tapped, since onClick calls the listener without a null check.
     */
    public void setListener(WithdrawListener listener) {
        this.listener = listener;
    }

    private WithdrawListener listener;

    public WithdrawHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent, 2130968650));
        tagView = (TextView) itemView.findViewById(2131689806);
        titleView = (TextView) itemView.findViewById(R.id.title);
        descView = (TextView) itemView.findViewById(2131689746);
        itemView.setOnClickListener(this);
    }

    public void bind(WithdrawItem item) {
        this.item = item;
        // A null or empty tag hides the tag view with GONE, so it takes no space. Otherwise the
        // tag is shown and greyed out along with the item.
        if (!TextUtils.isEmpty(item.getTag())) {
            tagView.setText(item.getTag());
            tagView.setVisibility(View.VISIBLE);
            tagView.setEnabled(item.isEnable());
        } else {
            tagView.setVisibility(View.GONE);
        }
        titleView.setText(item.getTitle());
        descView.setText(item.getDesc());
        titleView.setEnabled(item.isEnable());
        itemView.setEnabled(item.isEnable());
        itemView.setSelected(item.isSelected());
    }

    @Override
    public void onClick(View view) {
        listener.onWithdraw(item);
        Log.d("WithdrawHolder", "onClick");
    }
}
