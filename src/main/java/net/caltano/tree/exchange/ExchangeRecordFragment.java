/*
 * Lists the user's exchange records. Once the view is created it wires the close button, sets the
 * title, attaches an empty adapter and starts a records request. Records arrive one at a time
 * through addRecord into a fresh list. That list reaches the adapter only when onError runs with
 * at least one record collected.
 */
package net.caltano.tree.exchange;

import android.os.Bundle;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caltano.conf.user.UserRequest;
import net.caltano.json.JsonProperty;
import net.caltano.ui.BaseFragment;

public class ExchangeRecordFragment extends BaseFragment implements View.OnClickListener, UserRequest.ErrorListener {

    private List<ExchangeRecord> records;
    private ExchangeRecordAdapter adapter;

    private void loadRecords() {
        // Recreated before each request so records from an earlier load do not mix in; addRecord
        // and onError both need it to be non-null.
        records = new ArrayList<>();
        UserRequest request = new UserRequest(getContext(), this);
        request.requestWithdrawRecords();
    }

    @Override
    protected int getLayoutRes() {
        return 2130968627;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(2131689751).setOnClickListener(this);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText("兑换记录");

        RecyclerView recyclerView = (RecyclerView) view.findViewById(2131689752);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ExchangeRecordAdapter();
        recyclerView.setAdapter(adapter);

        loadRecords();
    }

    @JsonProperty("list")
    public void addRecord(ExchangeRecord record) {
        records.add(record);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 2131689751) {
            close();
        }
    }

    @Override
    public void onError(int status) {
        // With nothing collected, the adapter keeps its null list and shows no rows.
        if (!records.isEmpty()) {
            adapter.setItems(records);
            adapter.notifyDataSetChanged();
        }
    }
}
