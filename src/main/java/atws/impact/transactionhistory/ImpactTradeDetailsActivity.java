/*
 * Shows the details of a single trade. The base class hands a Trade to onTradeDetailsUi, which
 * looks up a Record for it, binds that record to the top panel, rebuilds the adapter's label/value
 * rows and refreshes the list. The header view and every view field are set up in onCreateGuarded,
 * so they exist before any trade callback arrives. The company logo comes from the shared
 * CompanyLogoLoader. Its listener is added each time a record is bound and removed in
 * onDestroyGuarded.
 */
package atws.impact.transactionhistory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.trades.BaseTradeDetailsActivity;
import atws.activity.trades.TradeDetailsAdapter;
import atws.activity.trades.ValueDetailItem;
import atws.app.R;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.TableAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.QuoteFormatUtil;

import app.resources.AndroidResources;
import app.text.CommonUtils2;
import app.impact.ImpactTradeDetailsRequest;
import app.contract3.SecType;
import app.quote.QuoteFormatter;
import app.trades.impact.ImpactOrderRowBinder;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import trade.Trade;

import orders.OrderStatusSubscription;

import ixrivik.IxriVik;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ImpactTradeDetailsActivity extends BaseTradeDetailsActivity<ImpactTradeDetailsRequest> {

    /**
     * Read from the intent extras and reused as the header text and when binding the record to the
     * top panel.
     */
    private String m_symbol;
    private TextView m_mainDescription;
    private TextView m_secondaryDescription;
    private TradeTopPanelHolder m_topPanelHolder;
    private ImpactTradeDetailsAdapter m_adapter;

    private View m_liquidationWarningContainer;
    /**
     * Stays in its layout state unless the trade is auto-allocated, in which case onTradeDetailsUi
     * makes it visible.
     */
    private View m_botomPannel;
    private View m_manageRecInv;

    private SecType m_secType;
    /**
     * Appended after the built title in the single description line used for security types other
     * than stock and fund.
     */
    private String m_tradeInfo;

    /**
     * Ensures the logo prefetch is issued at most once per activity instance, even though
     * initCompanyLogo runs on every record update.
     */
    private boolean m_logoRequested = false;
    /**
     * Ignores the contract id and path it is given and re-requests the logo for the current
     * subscription record. The request is posted with runOnUiThread because it ends up touching
     * the top panel views.
     */
    private final IxriVik.FileLoadListener m_companyLogoCallback = (contractId, path) -> runOnUiThread(() -> setCompanyLogo(getSubscription().getRecord()));

    /**
     * Registers the listener, prefetches only when the record has a non-empty symbol and no
     * prefetch was made yet, and then always asks for the logo to display, even when the record is
     * null.
     */
    private void initCompanyLogo() {
        Record record = getSubscription().getRecord();
        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback);
        if (record != null && CommonUtils2.isNotEmpty(record.getSymbol()) && !m_logoRequested) {
            CompanyLogoLoader.getInstance().prefetchLogo(record, CompanyLogoLoader.CompanyLogoType.ORIGINAL);
            m_logoRequested = true;
        }
        setCompanyLogo(record);
    }

    private void setCompanyLogo(Record rec) {
        // The holder's hash code serves as the request key. A null result leaves the current photo
        // unchanged.
        CompanyLogoLoader.getInstance().requestLogo(rec, CompanyLogoLoader.CompanyLogoType.ORIGINAL, m_topPanelHolder.hashCode(), result -> {
            if (result != null) {
                m_topPanelHolder.setPhoto(result);
            }
        });
    }

    /**
     * Stocks and funds get two lines from the shared row binder. Any other type gets one line,
     * "title info", and the second line is hidden. The null checks cover layouts that lack either
     * view.
     */
    private void setDescriptions(Trade m_trade, boolean isLqt) {
        if ((SecType.isStock(m_secType)) || (SecType.isFund(m_secType))) {
            ImpactOrderRowBinder.bindDescriptionLines(getContext(), m_trade, m_mainDescription, m_secondaryDescription);
        } else {
            if (m_mainDescription != null) {
                m_mainDescription.setText(TextUtils.concat(QuoteFormatter.buildTitle(m_trade, isLqt), " ", m_tradeInfo));
            }
            if (m_secondaryDescription != null) {
                m_secondaryDescription.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open popup is closed first; only otherwise does the default back handling run.
        if (m_topPanelHolder.isPopupShowing()) {
            m_topPanelHolder.closePopup();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // 203: tooltip dialog for the HSBC transaction fees row
        if (id == 203) {
            Dialog dialog = BaseUIUtil.createTitledDialog(this, AndroidResources.getString(R.string.TRANSACTION_FEES_HSBC_TOOLTIP_TEXT),
                    R.string.DONE, 0, null, null, AndroidResources.getString(R.string.TRANSACTION_FEES));
            // Lets the back key dismiss the tooltip.
            dialog.setCancelable(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        // Must run before the findViewById calls below, because trade_list and the panels belong
        // to the content layout named by contentViewId.
        super.onCreateGuarded(savedInstanceState);

        m_adapter = new ImpactTradeDetailsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.trade_list);
        listView.setAdapter(m_adapter);
        View headerView = getLayoutInflater().inflate(R.layout.impact_trade_detail_header, listView, false);
        // As a list header the description and liquidation views scroll together with the detail
        // rows.
        listView.addHeaderView(headerView);
        listView.setNestedScrollingEnabled(true);

        m_mainDescription = headerView.findViewById(R.id.description);
        m_secondaryDescription = headerView.findViewById(R.id.description_2);
        m_botomPannel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        Bundle extras = getIntent().getExtras();
        // Without extras each field gets a default value. With extras present but a key missing,
        // Bundle.getString yields null instead, which the later isNotEmpty checks and setters
        // receive as is.
        m_symbol = (extras != null) ? extras.getString("atws.trade.symbol") : "";
        m_tradeInfo = (extras != null) ? extras.getString("atws.trade.info") : "";
        m_secType = (extras != null) ? SecType.fromCode(extras.getString("atws.activity.secType")) : SecType.UNKNOWN;

        m_liquidationWarningContainer = headerView.findViewById(R.id.liquidation_container);
        m_liquidationWarningContainer.setOnClickListener(liquidationWarningContainer -> onLqtClicked());

        // Built last because it needs m_secType. The content view serves as both the header parent
        // and the controller.
        m_topPanelHolder = new TradeTopPanelHolder(this, (ViewGroup) contentView(), (ViewGroup) contentView(), m_secType);
    }

    @Override
    public void onDestroyGuarded() {
        // Stops logo callbacks from reaching this activity's views after it is destroyed.
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback);
        super.onDestroyGuarded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open top-panel popup so it does not stay open while the activity is paused.
        m_topPanelHolder.closePopup();
    }

    @Override
    public void onTradeDetailsUi(Trade trade, boolean isLqt) {
        String currency = trade.getCurrency();
        String price = trade.getTicker();
        String account = trade.getFirm();
        String accountName = trade.getAccountNote();
        String extOrderId = trade.getDealType();
        String orderRef = trade.getLegId();
        String exchange = trade.getCounterparty();
        boolean isAutoAllocated = trade.isAutoAllocated();
        // Treated as false when not connected, so the liquidation warning is only revealed while
        // connected.
        final boolean liquidationSubscription = Control.getInstance().getAllowedFeatures().isConnected() ? isLqt : false;

        String date = QuoteFormatter.formatExpiry(trade, Calendar.getInstance());

        String bidPrice = QuoteFormatter.formatBidPrice(trade);
        String askPrice = QuoteFormatter.formatAskPrice(trade);

        String lastPrice = QuoteFormatter.formatLastPrice(trade);
        String netAmount = QuoteFormatter.formatNumber(trade.getTax());
        String commission = QuoteFormatter.formatNumber(trade.getCommission());
        String realizedPnl = QuoteFormatter.formatNumber(trade.getFee());
        String afterHoursTrading = trade.getCaptureSource();

        Record ibuilderRec = Control.getInstance().findRecord(trade.getExecutionMarket());
        // The record has to be stored in the subscription first, because updateFromRecord, the
        // logo callback and the logo setup all read it back from there.
        getSubscription().setRecord(ibuilderRec);

        updateFromRecord(getSubscription().getRecord());

        final List<TradeDetailsAdapter.DetailItem> rows = m_adapter.getItems();
        // The list is the adapter's backing list. Clearing it stops rows from a previous callback
        // from piling up.
        rows.clear();

        setDescriptions(trade, isLqt);

        if (CommonUtils2.isNotEmpty(account)) {
            // MASK privacy mode applies to the account, while the monetary rows below use HIDE.
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.ACCOUNT),
                    account, PrivacyDisplayMode.MASK, true)));
        }

        if (CommonUtils2.isNotEmpty(currency)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.AVG_PX_LABEL_LONG),
                    formatCashWithCurrency(currency, afterHoursTrading), PrivacyDisplayMode.NORMAL, true)));
        }

        if (CommonUtils2.isNotEmpty(price)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.EXCHANGE),
                    price, PrivacyDisplayMode.NORMAL, false)));
        }

        if (CommonUtils2.isNotEmpty(date)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.TIME),
                    date, PrivacyDisplayMode.NORMAL, false)));
        }

        if (CommonUtils2.isNotEmpty(accountName)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.NAME),
                    accountName, PrivacyDisplayMode.NORMAL, false)));
        }
        if (CommonUtils2.isNotEmpty(askPrice)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.NET_AMOUNT),
                    formatCashWithCurrency(askPrice, afterHoursTrading), PrivacyDisplayMode.HIDE, true)));
        }

        // When this flag is set, the commission row is dropped and the fees row gets dialog id
        // 203, which onCreateDialog answers with the fees tooltip.
        boolean isHsbc = AllowedFeatures.isHsbcGlobalTraderOnly();

        if (CommonUtils2.isNotEmpty(bidPrice) && !isHsbc) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(trade.isRegulatoryFee() ? R.string.REGULATORY_FEE : R.string.COMMISSION),
                    formatCashWithCurrency(bidPrice, afterHoursTrading), PrivacyDisplayMode.HIDE, true)));
        }

        if (CommonUtils2.isNotEmpty(realizedPnl)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.TRANSACTION_FEES),
                    formatCashWithCurrency(realizedPnl, afterHoursTrading), PrivacyDisplayMode.HIDE, true)
                    .setDialogId(isHsbc ? Integer.valueOf(203) : null)));
        }

        if (CommonUtils2.isNotEmpty(netAmount)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.VALUE_ADDED_TAX),
                    formatCashWithCurrency(netAmount, afterHoursTrading), PrivacyDisplayMode.HIDE, true)));
        }

        if (CommonUtils2.isNotEmpty(commission)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.TOTAL_TO_PAY),
                    formatCashWithCurrency(commission, afterHoursTrading), PrivacyDisplayMode.HIDE, true)));
        }

        if (CommonUtils2.isNotEmpty(lastPrice)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.REALIZED_PNL),
                    formatCashWithCurrency(lastPrice, afterHoursTrading), PrivacyDisplayMode.HIDE, true)));
        }

        if (CommonUtils2.isNotEmpty(exchange)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.ORDER_ID),
                    exchange, PrivacyDisplayMode.NORMAL, true)));
        }
        if (CommonUtils2.isNotEmpty(extOrderId)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.EXCH_EXEC_ID),
                    extOrderId, PrivacyDisplayMode.NORMAL, true)));
        }
        if (CommonUtils2.isNotEmpty(orderRef)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.EXCH_ORDER_ID),
                    orderRef, PrivacyDisplayMode.NORMAL, true)));
        }

        // The container is only ever made visible here. A later callback with the flag false does
        // not hide it again.
        if (liquidationSubscription) {
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }
        // Runs after all the other rows, so whatever it adds ends up last.
        addBelreLiaRow(trade, m_adapter, rows);

        m_topPanelHolder.updateHeader(m_symbol, trade);
        // Called once, after every row is in place, so the list redraws a single time.
        m_adapter.notifyDataSetChanged();

        if (isAutoAllocated) {
            m_botomPannel.setVisibility(View.VISIBLE);
            // The click listener is attached only when the bottom panel is shown, so the button
            // has no handler for other trades.
            m_manageRecInv.setOnClickListener(v -> {
                getSubscription().showTorviTec();
            });
        }
    }

    @Override
    public List<CheckableImageView> privacyModeToggles() {
        // Can be called before onCreateGuarded has built the holder, in which case it returns an
        // empty list.
        return (m_topPanelHolder != null) ? m_topPanelHolder.getToggleViews() : Collections.emptyList();
    }

    @Override
    public void updateFromRecord(final Record ibuilderRec) {
        // Posted to the UI thread because it touches views. The record is bound first so the logo
        // request that follows finds it.
        runOnUiThread(() -> {
            m_topPanelHolder.bindRecord(ibuilderRec, m_symbol);
            initCompanyLogo();
        });
    }

    @Override
    public ImpactTradeDetailsRequest createSubscription(String exec_id, String accountId) {
        // Combines the execution and account ids with the key supplied by the base class.
        return new ImpactTradeDetailsRequest(exec_id, accountId, createSubscriptionKey());
    }

    @Override
    public int contentViewId() {
        return R.layout.impact_trade_detail;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onOrderStatusUpdate(OrderStatusSubscription orderSubscripton, boolean isTradeDetails) {
    }

    public static class ImpactTradeDetailsAdapter extends TableAdapter<TradeDetailsAdapter.DetailItem> {
        public ImpactTradeDetailsAdapter(Activity activity) {
            // Passes an empty column array to TradeDetailsAdapter. Each row is drawn with
            // impact_trade_detail_row_layout.
            super(activity, R.layout.impact_trade_detail_row_layout, 0, new TradeDetailsAdapter(new String[0]));
        }
    }

    public static class TradeTopPanelHolder extends app.tooltip.TopPanelHolder {
        public TradeTopPanelHolder(Activity activity, ViewGroup m_headerParent, ViewGroup controller, SecType secType) {
            super(activity, m_headerParent, controller, secType);
        }

        /**
         * The security type comes from the code in trade.getOrderId(). Funds get separate names
         * from the sub account and ticker. For other types the text becomes a change line when
         * market data is restricted, gets bidi handling, and is then written to both text views.
         * The tag views are updated for every type.
         */
        public void updateHeader(String secondaryText, Trade trade) {
            CharSequence newPrimaryText = secondaryText;
            if (SecType.isFund(SecType.fromCode(trade.getOrderId()))) {
                setNames(secondaryText, trade.getSubAccount(), trade.getTicker());
            } else {
                if (activity != null) {
                    if (QuoteFormatUtil.hasMarketDataRestriction(Boolean.TRUE, trade.getTicker(), trade.getOrderId(), null, trade.getSystemCode(), trade.getStrategyCode(), SecType.fromCode(trade.getOrderId()).isBagType())) {
                        newPrimaryText = QuoteFormatUtil.buildChangeText(activity, secondaryText, BaseUIUtil.getPositionDisplayText(activity, trade));
                    }
                    newPrimaryText = BaseUIUtil.applyBidi(newPrimaryText);
                }

                if (primaryText != null) {
                    primaryText.setText(newPrimaryText);
                }
                if (this.secondaryText != null) {
                    this.secondaryText.setText(newPrimaryText);
                }
            }
            // setTextIfChanged skips the write when the text is already the same.
            BaseUIUtil.setTextIfChanged(tagText, trade.getSystemCode());
            BaseUIUtil.setTextIfChanged(tagAltText, trade.getSystemCode());
        }

        @Override
        public void updateTags(Record rec) {

        }
    }
}
