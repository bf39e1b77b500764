/*
 * Concrete close-currencies fragment that adds a convert button, commission text and two manual
 * time rows, one for order time and one for cancel time, each driven by a ManualOrderTimeHelper.
 * The helpers are built in initSpecialUi and either restored from saved state or seeded with the
 * current account. They are re-seeded on account change, saved in onSaveInstanceGuarded and
 * released on destroy. The continue action passes the selected currency names and both helper
 * values to the close-currency bottom sheet. The time rows are shown only when the account
 * supports manual order time and there are closable balances.
 */
package atws.activity.converter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderCapabilities;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import account.AllocationAccount;
import app.closeall.ManualOrderTimeHelper;
import utils.CommonUtils2;
import app.currency.CashBalance;
import app.resources.AndroidResources;
import control.Control;

import java.util.ArrayList;
import java.util.List;

import common.BaseUtils;

public class CloseCurrenciesFragment extends BaseCloseCurrenciesFragment<CloseCurrenciesActivity>
        implements OrderCapabilities, ConfigMenuHost {
    /**
     * Bundle keys for the helpers' saved values. Both are written together, and only when both
     * helpers exist.
     */
    private static final String MANUAL_ORDER_TIME_EXTRA = "atws.close.currencies.order.time.extra";
    private static final String MANUAL_ORDER_CANCEL_TIME_EXTRA = "atws.close.currencies.order.cancel.time.extra";

    private View m_manualOrderTimeView;
    private View m_manualOrderCancelTimeView;

    private ManualOrderTimeHelper m_orderTimeControl;
    private ManualOrderTimeHelper m_orderCancelTimeControl;
    private View m_bottomPanelShadow;

    /**
     * The info icon opens a hint dialog about cancel time; otherwise this row is set up like the
     * order-time row.
     */
    private void setupManualOrderCancelTimeRow(View view, Bundle savedInstanceState) {
        m_manualOrderCancelTimeView = view.findViewById(R.id.cap_order_cancel_time);
        TextView orderCancelTimeLabel = m_manualOrderCancelTimeView.findViewById(R.id.cap_row_label);
        orderCancelTimeLabel.setText(R.string.MANUAL_CANCEL_TIME);

        View cancelTimeInfo = m_manualOrderCancelTimeView.findViewById(R.id.cap_item_info);
        cancelTimeInfo.setVisibility(View.VISIBLE);
        cancelTimeInfo.setOnClickListener(v ->
                BaseUIUtil.createSimpleDialog(activity(), R.string.CAP_ORDER_CANCEL_TIME_HINT, null).show());

        String savedGtdCancelValue = null;
        if (savedInstanceState != null) {
            savedGtdCancelValue = savedInstanceState.getString(MANUAL_ORDER_CANCEL_TIME_EXTRA);
        }
        // With the NO_OP listener, value changes are not observed; the value is read only when the
        // bottom sheet opens.
        m_orderCancelTimeControl = new ManualOrderTimeHelper(this, activity(), m_manualOrderCancelTimeView, OrderParamBase.ValueListener.NO_OP);
        // A saved value with text is passed to restoreValue; without one the current account is set.
        if (CommonUtils2.isNotEmpty(savedGtdCancelValue)) {
            m_orderCancelTimeControl.restoreValue(savedGtdCancelValue);
        } else {
            m_orderCancelTimeControl.setAccount(Control.getInstance().getAccount());
        }
    }

    private void setupManualOrderTimeRow(View view, Bundle savedInstanceState) {
        m_manualOrderTimeView = view.findViewById(R.id.cap_order_time);
        TextView orderTimeLabel = m_manualOrderTimeView.findViewById(R.id.cap_row_label);
        orderTimeLabel.setText(R.string.MANUAL_ORDER_TIME);

        String savedGtdValue = null;
        if (savedInstanceState != null) {
            savedGtdValue = savedInstanceState.getString(MANUAL_ORDER_TIME_EXTRA);
        }
        // Same restore-or-seed rule as the cancel-time row, under its own key.
        m_orderTimeControl = new ManualOrderTimeHelper(this, activity(), m_manualOrderTimeView, OrderParamBase.ValueListener.NO_OP);
        if (CommonUtils2.isNotEmpty(savedGtdValue)) {
            m_orderTimeControl.restoreValue(savedGtdValue);
        } else {
            m_orderTimeControl.setAccount(Control.getInstance().getAccount());
        }
    }

    @Override
    public void callbackAccountChanged(AllocationAccount account) {
        // Account changes that arrive before initSpecialUi has built both helpers are ignored.
        if (m_orderTimeControl != null && m_orderCancelTimeControl != null) {
            m_orderTimeControl.setAccount(account);
            m_orderCancelTimeControl.setAccount(account);
        }
    }

    @Override
    public int contentResId() {
        return R.layout.close_currencies;
    }

    @Override
    public void initSpecialUi(View view, Bundle savedInstanceState) {
        // The base class wires this button to openCloseCurrencyBottomSheet and enables it only
        // while a selection exists.
        Button converterButton = view.findViewById(R.id.converter_btn);
        continueButton(converterButton);
        m_bottomPanelShadow = view.findViewById(R.id.bottom_panel_shadow);
        ConverterFragment.setCommissionCostsText(
                view.findViewById(R.id.commission_costs),
                m_bottomPanelShadow,
                BaseUIUtil.getThemeColorForView(view, R.attr.colorAccent),
                AndroidResources.getString(R.string.CREATE_ORDERS_TO_ESTIMATE)
        );
        // Both rows are created only here, so refreshViewsVisibility and callbackAccountChanged
        // skip them through their null checks until this point.
        setupManualOrderTimeRow(view, savedInstanceState);
        setupManualOrderCancelTimeRow(view, savedInstanceState);

        initAccountChooser(view, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_orderTimeControl != null) {
            m_orderTimeControl.release();
        }
        if (m_orderCancelTimeControl != null) {
            m_orderCancelTimeControl.release();
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // The base call stores the data-arrived flag first. Helper values are added only when both
        // helpers exist, so a fragment saved before its view was built saves none.
        if (m_orderTimeControl != null && m_orderCancelTimeControl != null) {
            outState.putString(MANUAL_ORDER_TIME_EXTRA, m_orderTimeControl.getSavedValue());
            outState.putString(MANUAL_ORDER_CANCEL_TIME_EXTRA, m_orderCancelTimeControl.getSavedValue());
        }
    }

    @Override
    public boolean isManualOrderTimeSupported() {
        return AllocationAccount.supportsManualOrderTime(Control.getInstance().getAccount());
    }

    @Override
    public boolean isNewOrder() {
        return true;
    }

    @Override
    public void openCloseCurrencyBottomSheet() {
        // Names are joined with a trailing comma; for example, EUR and GBP give "EUR,GBP,". An
        // empty selection logs an error and opens nothing.
        StringBuilder currenciesNames = new StringBuilder();
        List<CashBalance> currencies = getSubscription().getCurrencies();
        if (BaseUtils.isEmpty(currencies)) {
            BaseUtils.logErrorMessage("Trying to open Close Currency bottom sheet w/o selection...");
            return;
        }
        for (CashBalance currency: currencies) {
            currenciesNames.append(currency.getName()).append(",");
        }
        // CloseCurrenciesActivity copies this origin from its start intent into the fragment
        // arguments.
        String orderOrigin = getArguments().getString("atws.act.contractdetails.orderOrigin");
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity(), getChildFragmentManager(),
                currenciesNames.toString(),
                orderOrigin,
                m_orderTimeControl.getValue(),
                m_orderCancelTimeControl.getValue());
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> pageConfigContextList = new ArrayList<>();
        pageConfigContextList.add(new PageConfigContext<>(
                R.string.FAQ,
                PageConfigContext.PageConfigType.ACTION,
                () -> LinksUtils.openFaqPageInternal("all_close_nominal_fx", AndroidResources.getString(R.string.CLOSE_CURRENCIES_FAQ_HEADER), false),
                null,
                "FAQ",
                R.drawable.ic_help
        ));
        pageConfigContextList.add(new PageConfigContext<>(
                null,
                PageConfigContext.PageConfigType.FEEDBACK,
                null,
                null,
                true,
                "Feedback",
                null
        ));
        return pageConfigContextList;
    }

    @Override
    public void refreshViewsVisibility() {
        super.refreshViewsVisibility();
        if (m_manualOrderTimeView == null || m_manualOrderCancelTimeView == null) {
            return;
        }
        // Each row's visibility follows isManualOrderTimeSupported, but this method only turns the
        // shadow on, never off.
        if (hasNonBaseCurrencies(getSubscription().getAllCurrencies())) {
            BaseUIUtil.setVisible(m_manualOrderTimeView, isManualOrderTimeSupported());
            BaseUIUtil.setVisible(m_manualOrderCancelTimeView, isManualOrderTimeSupported());
            if (isManualOrderTimeSupported()) {
                m_bottomPanelShadow.setVisibility(View.VISIBLE);
            }
        } else {
            // With no closable balances, both time rows are hidden whatever the account supports.
            m_manualOrderTimeView.setVisibility(View.GONE);
            m_manualOrderCancelTimeView.setVisibility(View.GONE);
        }
    }
}
