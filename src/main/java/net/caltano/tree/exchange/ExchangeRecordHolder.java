/*
 * Builds the row view for one exchange record. The constructor inflates the row layout and looks
 * up its five views once. bind copies the record's title, comment, submit and pay strings into
 * them and picks the icon from the record type.
 */
package net.caltano.tree.exchange;

import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.util.DensityUtils;

public class ExchangeRecordHolder extends RecyclerView.ViewHolder {
    private TextView titleText;
    private ImageView iconView;
    private TextView commentText;
    private TextView submitText;
    private TextView payText;

    public ExchangeRecordHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent, 2130968643));
        titleText = (TextView) itemView.findViewById(R.id.title);
        iconView = (ImageView) itemView.findViewById(2131689744);
        commentText = (TextView) itemView.findViewById(2131689791);
        submitText = (TextView) itemView.findViewById(2131689763);
        payText = (TextView) itemView.findViewById(2131689799);
    }

    public void bind(ExchangeRecord record) {
        titleText.setText(record.getTitle());
        commentText.setText(record.getComment());
        submitText.setText(record.getSubmit());
        payText.setText(record.getPay());
        // Putting the constant first makes a null type safe. Only the exact string "alipay" gets
        // the first icon, so "Alipay" or null fall to the second.
        if ("alipay".equals(record.getType())) {
            iconView.setImageResource(2130903208);
        } else {
            iconView.setImageResource(2130903215);
        }
    }
}
