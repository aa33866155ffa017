/*
 * Withdraw screen with a wechat tab and an alipay tab, each with its own grid of options filled by
 * one request, plus a header with points and the account bound for the selected tab. The annotated
 * add methods fill the lists that loadItems creates; onError then shows the wechat list and
 * reveals the alipay tab if it has entries. onWithdraw records the picked option and shows its
 * tip, and submit runs ordered checks before sending the request. refreshAccount redraws the
 * header whenever the tab or user info changes.
 */
package net.caltano.tree.exchange;

import android.os.Bundle;
import android.support.design.R;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caltano.conf.UnitUtils;
import net.caltano.conf.AppConfig;
import net.caltano.conf.alert.DialogInfo;
import net.caltano.conf.deeplink.DeepLinkHandler;
import net.caltano.conf.user.UserInfo;
import net.caltano.conf.user.UserManager;
import net.caltano.conf.user.UserRequest;
import net.caltano.json.JsonProperty;
import net.caltano.tree.MainActivity;
import net.caltano.ui.BaseFragment;

public class WithdrawFragment extends BaseFragment implements View.OnClickListener, UserManager.UserInfoListener, UserRequest.ErrorListener, WithdrawHolder.WithdrawListener {
    private ImageView typeIcon;
    private TextView pointsText;
    private TextView bindButton;
    private TextView accountText;
    private TextView alipayTab;
    private TextView wechatTab;
    private UserManager userManager;

    private View tipPanel;
    private TextView tipText;

    private WithdrawItemAdapter adapter;
    /**
     * The option picked in the visible tab. It is cleared on every tab switch, and null makes the
     * submit check ask the user to choose an amount.
     */
    private WithdrawItem selectedItem;

    /**
     * The annotated add methods and onError both use these lists, so loadItems must create them
     * before any of those calls.
     */
    private List<WithdrawItem> wechatItems;
    private List<WithdrawItem> alipayItems;

    /**
     * Creates empty lists first so a reload replaces earlier options, then issues the request with
     * this fragment passed as its error listener.
     */
    private void loadItems() {
        wechatItems = new ArrayList<>();
        alipayItems = new ArrayList<>();
        UserRequest request = new UserRequest(getContext(), this);
        request.requestWithdrawItems();
    }

    private void refreshAccount() {
        UserInfo userInfo = userManager.getUserInfo();
        pointsText.setText(UnitUtils.toBasisPoints(userInfo.getPoints()) + "");
        // The selected state of the wechat tab decides whether the wechat or the alipay icon,
        // bound name and bind button state are shown.
        if (wechatTab.isSelected()) {
            typeIcon.setImageResource(2130903215);
            // A non-null bound name disables the bind button; a null name shows the prompt text
            // and enables the button again.
            if (userInfo.getWechatName() != null) {
                accountText.setText(userInfo.getWechatName());
                bindButton.setText("已绑定");
                bindButton.setEnabled(false);
            } else {
                accountText.setText("绑定微信");
                bindButton.setText("去绑定");
                bindButton.setEnabled(true);
            }
        } else {
            typeIcon.setImageResource(2130903208);
            if (userInfo.getAlipayName() != null) {
                accountText.setText(userInfo.getAlipayName());
                bindButton.setText("已绑定");
                bindButton.setEnabled(false);
            } else {
                accountText.setText("绑定支付宝");
                bindButton.setText("去绑定");
                bindButton.setEnabled(true);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return 2130968640;
    }

    public void showWechat() {
        wechatTab.setSelected(true);
        alipayTab.setSelected(false);
        // Unselects the previous pick so its flag does not carry over into the other tab's list,
        // and hides its tip.
        if (selectedItem != null) {
            selectedItem.setSelected(false);
            selectedItem = null;
        }
        tipPanel.setVisibility(View.GONE);
        adapter.setItems(wechatItems);
        adapter.notifyDataSetChanged();
        refreshAccount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pointsText = (TextView) view.findViewById(2131689766);
        typeIcon = (ImageView) view.findViewById(2131689744);
        accountText = (TextView) view.findViewById(2131689790);
        alipayTab = (TextView) view.findViewById(2131689789);
        wechatTab = (TextView) view.findViewById(2131689788);
        // The wechat tab starts selected, so refreshAccount and the submit checks treat wechat as
        // active until the user switches.
        wechatTab.setSelected(true);

        bindButton = (TextView) view.findViewById(2131689791);
        bindButton.setOnClickListener(this);
        tipPanel = view.findViewById(2131689792);
        tipText = (TextView) view.findViewById(2131689746);

        view.findViewById(2131689751).setOnClickListener(this);
        view.findViewById(2131689787).setOnClickListener(this);
        view.findViewById(2131689763).setOnClickListener(this);
        alipayTab.setOnClickListener(this);
        wechatTab.setOnClickListener(this);

        TextView titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText("提现");

        RecyclerView recyclerView = (RecyclerView) view.findViewById(2131689752);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new WithdrawItemAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        userManager = UserManager.getInstance(getContext());
        refreshAccount();

        loadItems();
        // Registered after the first header draw and removed in onDestroyView, so user info
        // changes redraw the header only while this view exists.
        userManager.addListener(this);
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        refreshAccount();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userManager.removeListener(this);
    }

    @Override
    public void onWithdraw(WithdrawItem item) {
        this.selectedItem = item;
        // The adapter marks only this item as selected within the visible list, then redraws.
        adapter.selectItem(item);
        // A non-null requirement fills the tip panel; without one the panel is hidden, so an
        // earlier option's tip does not linger.
        if (item.getRequirement() != null) {
            tipPanel.setVisibility(View.VISIBLE);
            tipText.setText(item.getRequirement());
        } else {
            tipPanel.setVisibility(View.GONE);
        }
    }

    public void showAlipay() {
        wechatTab.setSelected(false);
        alipayTab.setSelected(true);
        if (selectedItem != null) {
            selectedItem.setSelected(false);
            selectedItem = null;
        }
        tipPanel.setVisibility(View.GONE);
        adapter.setItems(alipayItems);
        adapter.notifyDataSetChanged();
        refreshAccount();
    }

    @JsonProperty("alipay")
    public void addAlipayWithdrawInfo(WithdrawItem item) {
        alipayItems.add(item);
    }

    @JsonProperty("wechat")
    public void addWechatWithdrawInfo(WithdrawItem item){
        wechatItems.add(item);
    }

    @Override
    public void onError(int status) {
        // Only the wechat list goes to the adapter here, matching the tab selected at start. The
        // alipay tab becomes visible only when alipay options exist.
        if (!wechatItems.isEmpty()) {
            adapter.setItems(wechatItems);
            adapter.notifyDataSetChanged();
        }
        if (!alipayItems.isEmpty()) {
            alipayTab.setVisibility(View.VISIBLE);
        }
        refreshAccount();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == 2131689751) {
            close();
        } else if (id == 2131689788) {
            showWechat();
        } else if (id == 2131689789) {
            showAlipay();
        } else if (id == 2131689791) {
            // The bind button opens the binding action for whichever tab is selected.
            if (wechatTab.isSelected()) {
                DeepLinkHandler.handleAction(getContext(), "wechat");
            } else {
                DeepLinkHandler.handleAction(getContext(), "alipay");
            }
        } else if (id == 2131689763) {
            // The checks run in order, and the first that fails stops the submit: no option, error
            // text on the option, a dialog on the option, the active tab's account unbound, then
            // too few points. Example: wechat is bound, the option needs 500 points and the user
            // has 300; since 500 > 300, only the toast is shown.
            WithdrawItem withdrawItem = selectedItem;
            if (withdrawItem == null) {
                showToast("请选择兑换金额");
            } else if (!TextUtils.isEmpty(withdrawItem.getError())) {
                MainActivity.showMessage(withdrawItem.getError());
            } else if (withdrawItem.getDialog() != null) {
                MainActivity.showDialog(withdrawItem.getDialog());
            } else if (wechatTab.isSelected() && TextUtils.isEmpty(userManager.getUserInfo().getWechatName())) {
                DialogInfo dialogInfo = new DialogInfo();
                dialogInfo.setTitle("绑定微信");
                dialogInfo.setMessage("提现需要绑定微信号");
                dialogInfo.setNegLabel("放弃");
                dialogInfo.setPosLabel("绑定");
                dialogInfo.setPosIntent("gytree://action?target=wechat");
                MainActivity.showDialog(dialogInfo);
            } else if (alipayTab.isSelected() && TextUtils.isEmpty(userManager.getUserInfo().getAlipayName())) {
                DialogInfo dialogInfo = new DialogInfo();
                dialogInfo.setTitle("绑定支付宝");
                dialogInfo.setMessage("提现需要绑定支付宝账号");
                dialogInfo.setNegLabel("放弃");
                dialogInfo.setPosLabel("绑定");
                dialogInfo.setPosIntent("gytree://action?target=alipay");
                MainActivity.showDialog(dialogInfo);
            } else if (withdrawItem.getPoints() > userManager.getUserInfo().getPoints()) {
                showToast(AppConfig.coinName + "不足");
            } else {
                // Built with the single-argument constructor, without this fragment as listener,
                // unlike the request in loadItems.
                UserRequest request = new UserRequest(getContext());
                request.submitWithdraw(withdrawItem.getId());
            }
        } else if (id == 2131689787) {
            DeepLinkHandler.handleAction(getContext(), "history");
        }
    }
}
