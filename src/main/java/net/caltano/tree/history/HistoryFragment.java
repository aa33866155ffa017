/*
 * Screen listing timed point entries. On view creation it wires a close button, sets the title,
 * attaches a HistoryAdapter to a vertical RecyclerView and starts a UserRequest. Parsed entries
 * arrive one by one through addHistory. When the request reports back through onError, the
 * collected entries are sorted newest first and handed to the adapter.
 */
package net.caltano.tree.history;

import android.os.Bundle;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.caltano.conf.user.UserRequest;
import net.caltano.json.JsonProperty;
import net.caltano.ui.BaseFragment;

public class HistoryFragment extends BaseFragment implements View.OnClickListener, UserRequest.ErrorListener {

    private List<HistoryItem> history;
    private HistoryAdapter adapter;

    @Override
    protected int getLayoutRes() {
        return 2130968630;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        view.findViewById(2131689751).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title)).setText("猪币明细");
        RecyclerView recyclerView = (RecyclerView) view.findViewById(2131689752);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
        loadHistory();
    }

    private void loadHistory() {
        // A fresh list is made before each request so entries from an earlier load are not mixed
        // in; the adapter keeps whatever list it was last given until onError passes it this one.
        history = new ArrayList<>();
        new UserRequest(getContext(), this).requestHistory();
    }

    // Called for each entry of the JSON "list" array.
    @JsonProperty("list")
    public void addHistory(HistoryItem historyItem) {
        history.add(historyItem);
    }


    @Override
    public void onError(int e) {
        // With no entries the adapter is left untouched, so the list stays empty; the error code
        // itself is not read.
        if (!history.isEmpty()) {
            // newest first
            Collections.sort(history, new Comparator<HistoryItem>() {
                @Override
                public int compare(HistoryItem o1, HistoryItem o2) {
                    // Comparing o2 to o1 puts larger times first, so entries at times 5 and 9 end
                    // up ordered 9, 5.
                    return Long.compare(o2.getTime(), o1.getTime());
                }
            });
            adapter.setItems(history);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 2131689751) {
            close();
        }
    }
}
