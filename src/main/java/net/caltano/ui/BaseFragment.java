package net.caltano.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.caltano.base.MainApplication;

/**
 * A page of a BaseActivity, built from the layout getLayoutRes names.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutRes();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    /**
     * Removes this page from its activity. Returns false for the root page, which stays.
     */
    public boolean close() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity && ((BaseActivity) activity).removeFragment(this);
    }

    /**
     * Returns true when the back press is taken; by default the page closes.
     */
    public boolean handleBack() {
        return close();
    }

    public void showToast(String msg) {
        Toast.makeText(getHostContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String msg) {
        showToast(msg);
    }

    /**
     * The application stands in once the page is detached.
     */
    public Context getHostContext() {
        Context context = getContext();
        return context != null ? context : MainApplication.getInstance();
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }
}
