/*
 * Drives the order entry screen for a book trader order. An AlraFenOrderEditor built from the
 * launch intent supplies the side, contract, record and rules. getSubscription lazily reuses or
 * builds an AlraFenOrderEntrySubscription from those values. Record and snapshot updates from the
 * subscription logic are forwarded to the editor. Screen colors follow the order side, and the
 * user-changed flag survives recreation through the saved state bundle. On resume, and from the
 * exchange codes menu toggle, the editor is refreshed with the stored consolidated exchange
 * setting.
 */
package atws.activity.alrafen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrdersTradesIntentBuilder;

import app.resources.AndroidResources;

import com.google.android.material.tabs.TabLayout;

import control.Record;
import control.Control;

import app.contract3.SecType;
import app.contract3.ContractDescription2;

import app.orders.Contract;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

import app.alrafen.AlraFenOrderEntrySubscriptionLogic;
import app.alrafen.OrderEntryView;

import utils.PrivacyModeSnackbar;

import app.fenvenia.AlraFenOrderController;
import app.fenvenia.AlraFenOrderEditor;
import app.fenvenia.AlraFenOrderEntrySubscription;

public class AlraFenOrderEntryActivity extends BaseAlraFenActivity<AlraFenOrderEntrySubscription> implements OrderEntryView, AlraFenOrderEntrySubscriptionLogic.SnapshotButtonProvider, ConfigMenuHost {

    /**
     * Bundle key under which m_changedByUser is saved and restored.
     */
    private static final String CHANGED_BY_USER_KEY = "changed_by_user";

    private AlraFenOrderController m_logic;
    private AlraFenOrderEntrySubscription m_subscription;
    private int m_bgColor;
    private int m_statusBarColor;
    private int m_tabIndicatorColor;

    /**
     * Set through changedByUser, written in onSaveInstanceStateGuarded and read back in
     * onRestoreInstanceStateGuarded.
     */
    private boolean m_changedByUser = false;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void updateSnapshotButton() {
        m_logic.updateSnapshot();
    }

    @Override
    public void updateFromRecord(Record rec) {
        m_logic.onRecordUpdated(rec);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_order_editor);
        new PrivacyModeSnackbar().showOnActivity(this, findViewById(R.id.container));

        // The editor must be created before anything below, because side() and getSubscription
        // both read from it.
        m_logic = new AlraFenOrderEditor(this, getIntent());
        boolean isBuyOrder = side() == 'B';

        // Three shades of the side color are used: the light one for the toolbar and tab
        // background, the dark one for the status bar, and the full one for the tab indicator.
        m_bgColor = BaseUIUtil.getThemeColor(this, isBuyOrder ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = BaseUIUtil.getThemeColor(this, isBuyOrder ? R.attr.buy_blue_60 : R.attr.common_red_60);
        m_tabIndicatorColor = BaseUIUtil.getThemeColor(this, isBuyOrder ? R.attr.buy_blue_100 : R.attr.common_red_100);

        // This first call to getSubscription creates or restores the subscription and caches it in
        // m_subscription.
        m_logic.setSubscription(getSubscription());

        View tabPanel = findViewById(R.id.tabs);
        getTwsToolbar().setTitleText(BaseUIUtil.getLabelForSide(side()) + " " + AndroidResources.getString(R.string.ORDER));
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tabPanel.setBackgroundColor(m_bgColor);

        TabLayout tabLayout = (TabLayout) tabPanel;
        tabLayout.setSelectedTabIndicatorColor(m_tabIndicatorColor);
        int textColor = BaseUIUtil.getThemeColor(getActivity(), R.attr.primary_text);
        // Selected and unselected tabs share one text color, so only the indicator marks the
        // selection.
        tabLayout.setTabTextColors(textColor, textColor);
        tintStatusBar(m_statusBarColor, false);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> res = new ArrayList<>();
        if (m_logic != null) {
            String description = ContractDescription2.descriptionFromRecord(m_logic.getRecord());
            // The symbol transactions entry is added only when the record yields a non-empty
            // description.
            if (!CommonUtils2.isEmptyText(description)) {
                res.add(new PageConfigContext<>(
                        AndroidResources.getFormattedString(R.string.SYMBOL_TRANSACTIONS, description),
                        PageConfigContext.PageConfigType.ACTION,
                        () -> {
                            openJaltaVio();
                            dismissPageConfigurationDialog();
                        }, null,
                        "SymbolTransactions",
                        R.drawable.tws_toolbar_orders));
            }
        }
        res.add(new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR));
        // noDataOverride is true only when both the override value and the flag on the record are
        // empty.
        final boolean noDataOverride = CommonUtils2.isEmptyText(m_logic.getRecord().getOverrideValue())
                && CommonUtils2.isEmptyText(m_logic.getRecord().getPaxosFlag());
        // The checkbox starts checked when there is override data or the editor's price override
        // is on. For example, an empty override value and flag with price override off leave it
        // unchecked, while a non-empty override value checks it regardless.
        final boolean isConfirm = !noDataOverride || m_logic.isPriceOverride();
        res.add(new PageConfigContext<>(
                AndroidResources.getString(R.string.ORDER_CONFIRMATION),
                PageConfigContext.PageConfigType.CHECK_BOX,
                m_logic::togglePriceOverride,
                isConfirm,
                noDataOverride,
                "Confirm"));
        final AppSettings userPersistentStorage = UserPersistentStorage.getInstance();
        // The exchange codes toggle is offered only when the feature is allowed, the editor
        // reports the side as unsupported, and user settings exist.
        if (Control.getInstance().getAllowedFeatures().isExchangeCodesAllowed()  && !m_logic.isSideSupported() && userPersistentStorage != null) {
            // Flips the stored consolidated exchange setting, then refreshes the editor with the
            // new value.
            final Runnable onCheckChanged = () -> {
                AppSettings settings = UserPersistentStorage.getInstance();
                if (settings != null) {
                    settings.setShowConsolidatedExchange(!settings.showConsolidatedExchange());
                }
                m_logic.refreshAfterPreview(settings.showConsolidatedExchange());
            };
            res.add(new PageConfigContext<>(
                    AndroidResources.getString(R.string.EXCHANGE_CODES),
                    PageConfigContext.PageConfigType.CHECK_BOX_DISMISS,
                    onCheckChanged, userPersistentStorage.showConsolidatedExchange(),
                    "ShowConsolidaedExchange"));
        }
        res.add(new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR));
        res.add(new PageConfigContext<>(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
        return res;
    }

    @Override
    public TextView getTitleView() {
        final TwsToolbar twsToolbar = getTwsToolbar();
        // Returns null when there is no toolbar or when its title view is not a TextView.
        return (twsToolbar != null && twsToolbar.getTitleView() instanceof TextView) ? (TextView) twsToolbar.getTitleView() : null;
    }

    public boolean isChangedByUser() {
        return m_changedByUser;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg = m_logic.createDialog(id);
        // Ids the editor does not build, signalled by a null result, fall back to the base
        // activity.
        return dlg == null ? super.onCreateDialog(id) : dlg;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Cleanup is skipped when the editor was never created.
        if (m_logic != null) {
            m_logic.onCleanup();
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        m_changedByUser = savedInstanceState.getBoolean(CHANGED_BY_USER_KEY);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            // Each resume reapplies the stored consolidated exchange setting to the editor. When
            // no settings instance exists, only an error is logged.
            m_logic.refreshAfterPreview(settings.showConsolidatedExchange());
        } else {
            CommonUtils2.logErrorMessage("UserPersistentStorage instance is null.");
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        m_logic.resetState();
        outState.putBoolean(CHANGED_BY_USER_KEY, m_changedByUser);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // A preview is re-requested only when permission was granted and the subscription still
        // has one pending. runOnUiThread makes the editor call run on the UI thread, whatever
        // thread delivered the callback.
        if (granted && m_subscription != null && m_subscription.isPreviewPending()) {
            runOnUiThread(() -> m_logic.requestPreview());
        }
    }

    @Override
    public void changedByUser(boolean changedByUser) {
        m_changedByUser = changedByUser;
    }

    public void openJaltaVio() {
        // Opens the orders page for this contract, taking the contract details, conid-exchange and
        // symbol from the launch intent. The page is opened outside the root and as transparent.
        startActivity(new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                .setContractDetails((Contract) getIntent().getParcelableExtra("atws.contractdetails.data"))
                .setConidExchange(getIntent().getStringExtra("atws.activity.conidExchange"))
                .setSymbol(getIntent().getStringExtra("atws.activity.symbol"))
                .setOpenInRoot(false)
                .setTransparent(true)
                .buildIntent(this)
        );
    }

    public char side() {
        return m_logic.getOrderSide();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }

    public void storeSelectedValues() {
        m_logic.resetState();
    }

    @Override
    public void transmitImpl(final int orderId) {
        // Reached through doTransmit in the base class; the editor refreshes the order with the
        // given id.
        m_logic.refreshOrder(orderId);
    }

    @Override
    public AlraFenOrderEntrySubscription getSubscription() {
        // The subscription is created lazily so that onCreateGuarded can request it once the
        // editor exists. A found subscription is reused; otherwise one is built from the editor's
        // security type, conid-exchange, tool id, side, side support, record and order rules.
        // Later calls return the cached field.
        if (m_subscription == null) {
            AlraFenOrderEntrySubscription restoredSubscription = (AlraFenOrderEntrySubscription) locateSubscription();
            m_subscription = restoredSubscription == null
                    ? new AlraFenOrderEntrySubscription(
                    createSubscriptionKey(),
                    SecType.fromCode(m_logic.getSecType()),
                    m_logic.getConidExchange(),
                    m_logic.getToolId(),
                    m_logic.getOrderSide(),
                    m_logic.isSideSupported(),
                    m_logic.getRecord(),
                    m_logic.getOrderRules())
                    : restoredSubscription;
        }
        return m_subscription;
    }

    @Override
    public View contentView() {
        return null;
    }
}
