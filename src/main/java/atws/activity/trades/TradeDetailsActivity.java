/*
 * Shows the details of one trade as a list of label and value rows, with a price panel and a set
 * of action buttons. onCreateGuarded builds the list, its header and the panels. Each
 * onTradeDetailsUi call refills the rows and rebuilds the buttons in one of two containers,
 * depending on whether the trade carries an order id. It then looks up the trade's contract record
 * and passes it to updateFromRecord, which runs on the UI thread and stores it in m_record. Click
 * handlers read m_record when tapped, so contract-based actions do nothing until a record has
 * arrived, and onOrderStatusUpdate enables or disables the order buttons as the order status
 * changes.
 */
package atws.activity.trades;

import account.AllocationAccount;
import account.AllocationDataHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;

import app.contract3.ComboContract;
import app.orders.Contract;
import app.quote.QuoteFormatter;
import app.resources.AndroidResources;
import utils.StringUtils;
import trade.Trade;
import app.trades.TradeDetailsPresenter;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.TableAdapter;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.OrderSide;
import control.Record;

import java.util.Calendar;
import java.util.List;

import orders.OrderStatusSubscription;

import utils.CommonUtils2;

public class TradeDetailsActivity extends BaseTradeDetailsActivity {

    /**
     * Set once updateFromRecord has attached the price panel's click listener, so later record
     * updates don't attach it again.
     */
    @SuppressWarnings({"UnusedDeclaration"})

    private boolean m_listenersSet = false;
    /**
     * The trade-only pair is used when the trade has no order id, and the trade-and-order pair
     * when it has one; addTradeAction puts each button into both the container and its Flow.
     */
    private Flow m_tradeOnlyActionsFlow;
    private Flow m_tradeAndOrderActionsFlow;
    private PricePanel m_pricePanel;
    /**
     * Stays null unless a closable trade adds the button; like the other button fields below, it
     * is reassigned each time onTradeDetailsUi rebuilds the actions.
     */
    private View m_closeButton;
    private View m_manageRecInv;
    /**
     * Made visible only for trades where isTorviTec() is true, and m_manageRecInv gets its click
     * handler at the same moment.
     */
    private View m_bottomPanel;
    /**
     * This class only ever sets it to visible, for liquidation trades; nothing here hides it
     * again.
     */
    private View m_liquidationWarningContainer;
    private TradeDetailsAdapter m_adapter;
    private ViewGroup m_tradeOnlyActionsContainer;
    private ViewGroup m_tradeAndOrderActionsContainer;
    private TextView m_tradeOrderDetailsDescription;
    private ChevronView m_tradeOrderDetailsChevron;
    /**
     * Collapsible panel with the order description and a chevron; a tap on it toggles the stored
     * show-order-details setting.
     */
    private ViewGroup m_tradeOrderDetailsPanel;

    private View m_lorreVikButton;
    private View m_duplicateOrderButton;
    private View m_oppositeOrderButton;
    private View m_createAlertButton;

    /**
     * Latest record from updateFromRecord; click handlers check it for null, so taps before the
     * first record arrives are ignored.
     */
    private Record m_record;
    /**
     * Symbol from the launching intent, passed on to the tax optimizer screen.
     */
    private String m_symbol;
    /**
     * Tooltip for the tax lot button, kept across rebuilds so it is created only once.
     */
    private Tooltip m_wlLibTooltip;

    /**
     * The button is inflated with the container as parent for layout params but not attached, then
     * given a generated id, because a Flow refers to its children by id. The returned view lets
     * the caller attach a click handler and set enabled state.
     */
    private View addTradeAction(ViewGroup container, Flow flow, int icon, int title) {
        View view = getLayoutInflater().inflate(R.layout.trade_details_order_action_button, container, false);
        view.setId(View.generateViewId());
        container.addView(view);
        flow.addView(view);
        ((ImageView) view.findViewById(R.id.trade_action_icon)).setImageResource(icon);
        ((TextView) view.findViewById(R.id.trade_action_text)).setText(title);
        return view;
    }

    /**
     * Needs the presenter's permission, a non-null record and an L1 record, so the result can
     * change once a record arrives; updateFromRecord calls it again for that reason.
     */
    private boolean allowCreateAlertButton() {
        TradeDetailsPresenter presenter = getSubscription();
        Record record = presenter.getRecord();
        return presenter.isAlertAllowed() && record != null && record.isL1();
    }

    /**
     * Each call builds a new presenter for the given security type and contract id, keyed by
     * createSubscriptionKey().
     */
    @Override
    public TradeDetailsPresenter createSubscription(String secType, String conId) {
        return new TradeDetailsPresenter<>(secType, conId, createSubscriptionKey());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // OrderActionsHelper sees the result first, then the base class handles it as usual.
        OrderActionsHelper.onLorreVikResult(this, requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    /**
     * Builds the list and header once and caches the header views that onTradeDetailsUi fills
     * later; the base class setup runs first.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        m_adapter = new TradeDetailsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.trade_list);
        listView.setAdapter(m_adapter);

        // The row click handler is installed only when liquidation trades are allowed, and it acts
        // only on highlighted rows.
        if (Control.getInstance().getAllowedFeatures().allowLiquidationTrades()) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // List positions count header views, so they are shifted into adapter rows; with
                // one header, position 3 maps to row 2 and position 0 gives -1, which is ignored.
                int row = position - listView.getHeaderViewsCount();
                if (row >= 0 && m_adapter.getItem(row).isHighlighted()) {
                    onLqtClicked();
                }
            });
        }

        View headerView = getLayoutInflater().inflate(R.layout.trade_detail_header, listView, false);
        listView.addHeaderView(headerView);
        listView.setNestedScrollingEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Without extras both values are empty strings; with extras that lack a key,
        // Bundle.getString returns null.
        String symbol = extras != null ? extras.getString("atws.trade.symbol") : "";
        m_symbol = symbol;
        String pricePanelInfo = extras != null ? extras.getString("atws.trade.info") : "";

        BaseUIUtil.updateVisibilityText((TextView) headerView.findViewById(R.id.watermark_text));
        m_liquidationWarningContainer = headerView.findViewById(R.id.liquidation_container);

        m_tradeOrderDetailsPanel = headerView.findViewById(R.id.trade_order_details_panel);
        m_tradeOrderDetailsDescription = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_description);
        m_tradeOrderDetailsChevron = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_chevron);

        m_tradeAndOrderActionsContainer = headerView.findViewById(R.id.trade_order_action_buttons);
        // Both containers hold a Flow with the same id, so each one is looked up inside its own
        // container to get the right instance.
        m_tradeAndOrderActionsFlow = m_tradeAndOrderActionsContainer.findViewById(R.id.trade_actions_flow);

        m_tradeOnlyActionsContainer = headerView.findViewById(R.id.trade_only_action_buttons);
        m_tradeOnlyActionsFlow = m_tradeOnlyActionsContainer.findViewById(R.id.trade_actions_flow);

        m_bottomPanel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);
        // The price panel shows the launch text at once; record data is applied later through
        // applyRecord.
        m_pricePanel = new PricePanel(this, findViewById(R.id.pricePanel), pricePanelInfo);
    }

    @Override
    public void onOrderStatusUpdate(OrderStatusSubscription statusSubscription, boolean hasChanges) {
        boolean hasStatus = statusSubscription.isActive();
        boolean isPlacing = hasStatus && statusSubscription.isPlacing();
        // The buttons are enabled only for an active status that is not being placed and has no
        // pending changes. For example, active, not placing and unchanged gives true, while any of
        // placing, inactive or changed gives false.
        boolean enable = !hasChanges && hasStatus && !isPlacing;

        BaseUIUtil.setEnabled(m_lorreVikButton, enable);
        BaseUIUtil.setEnabled(m_duplicateOrderButton, enable);
        BaseUIUtil.setEnabled(m_oppositeOrderButton, enable);
    }

    /**
     * Rebuilds the whole screen from one trade: it fills the rows in a fixed order and skips empty
     * values. It then picks and clears an action container, adds buttons by trade flags, fetches
     * the contract record and hands it to updateFromRecord. Calling it again replaces the earlier
     * rows and buttons instead of adding to them.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void onTradeDetailsUi(Trade trade, boolean isLiquidationTrade) {
        Character side = trade.getSide();
        String action = trade.getAction();
        String size = trade.getSize();
        String sizeFilled = trade.getSizeFilled();
        String currency = trade.getCurrency();
        String price = trade.getPrice();
        String exchange = trade.getExchange();
        String accountStr = trade.getAccount();
        String accountName = trade.getAccountName();
        String execId = trade.getExecId();
        String exchOrdId = trade.getExchOrderId();
        String orderId = trade.getOrderId();
        String clearingFirm = trade.getAccountId();
        String time = QuoteFormatter.formatTime(trade, Calendar.getInstance());
        // The trade's account id, used both for the allocation account lookup and as the account
        // passed to the tax optimizer.
        String accountId = clearingFirm;

        // Formatted values; if formatting yields an empty string, that row is left out below.
        String commission = QuoteFormatter.formatNumber(trade.getCommission());
        String netAmount = QuoteFormatter.formatNumber(trade.getTax());
        String realizedPnL = QuoteFormatter.formatNumber(trade.getFee());
        final boolean autoAllocated = trade.isTorviTec();

        // The adapter's own list is cleared in place so repeated calls don't append duplicate
        // rows; notifyDataSetChanged further down redraws it.
        List rows = m_adapter.getItems();
        rows.clear();
        m_pricePanel.setPriceText(trade);

        // A trade counts as a liquidation only if the feature is allowed and the caller flagged
        // it.
        final boolean isLiquidation = Control.getInstance().getAllowedFeatures().allowLiquidationTrades() && isLiquidationTrade;
        OrderSide orderSide = side != null ? OrderSide.fromCode(side) : null;
        if (orderSide != null) {
            // The side's display name replaces the action text when the action is empty or the
            // side has no extended info; a non-empty action on a side with extended info is kept.
            if (!StringUtils.isNotEmpty(action) || !orderSide.hasExtendedInfo()) {
                action = orderSide.getDisplayName();
            }
            if (isLiquidation) {
                // Liquidation trades get a suffix and a highlighted row, and the click handler
                // from onCreateGuarded reacts to that highlight.
                action = action + " (" + AndroidResources.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")";
            }
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.ACTION), action,
                    PrivacyDisplayMode.NORMAL, false).setHighlighted(isLiquidation)));
        }

        // The filled size is preferred only for sides with extended info; otherwise the plain size
        // is shown, and with neither there is no size row.
        if (StringUtils.isNotEmpty(sizeFilled) && orderSide != null && orderSide.hasExtendedInfo()) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.SIZE), sizeFilled,
                    PrivacyDisplayMode.NORMAL, false)));
        } else if (!StringUtils.isEmpty(size)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.SIZE), size,
                    PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(price)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.PRICE),
                    formatCashWithCurrency(price, currency), PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.isNotEmpty(exchange)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.EXCHANGE), exchange,
                    PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(time)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.TIME), time,
                    PrivacyDisplayMode.NORMAL, false)));
        }
        // The account row uses MASK privacy mode, while net amount and realized PnL below use
        // HIDE; the other rows use NORMAL.
        if (StringUtils.isNotEmpty(accountStr)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.ACCOUNT), accountStr,
                    PrivacyDisplayMode.MASK, true)));
        }
        if (StringUtils.isNotEmpty(accountName)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.NAME), accountName,
                    PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(commission)) {
            // The label is REGULATORY_FEE when the trade reports a regulatory fee, otherwise
            // COMMISSION.
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(trade.isRegulatoryFee()
                    ? R.string.REGULATORY_FEE : R.string.COMMISSION), formatCashWithCurrency(commission, currency),
                    PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(netAmount)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.NET_AMOUNT),
                    formatCashWithCurrency(netAmount, currency), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.isNotEmpty(realizedPnL)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.REALIZED_PNL),
                    formatCashWithCurrency(realizedPnL, currency), PrivacyDisplayMode.HIDE, true)));
        }
        if (StringUtils.isNotEmpty(execId)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.EXCH_EXEC_ID), execId,
                    PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.isNotEmpty(exchOrdId)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.EXCH_ORDER_ID), exchOrdId,
                    PrivacyDisplayMode.NORMAL, true)));
        }
        if (StringUtils.isNotEmpty(orderId)) {
            rows.add(ValueDetailItem.from(new ValueDetailItem.RowSpec(AndroidResources.getString(R.string.ORDER_ID), orderId,
                    PrivacyDisplayMode.NORMAL, true)));
        }
        if (isLiquidation) {
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }

        // Runs after every standard row has been added, so whatever it contributes comes last.
        addBelreLiaRow(trade, m_adapter, rows);

        // The lookup is skipped for an empty account id, and the result decides whether the tax
        // lot button can appear.
        AllocationAccount allocAcc = StringUtils.isNotEmpty(accountId) ? AllocationDataHolder.findAccountByIdOrName(accountId) : null;
        boolean isAllocationAcc = allocAcc != null && allocAcc.isAccountAllocationType();

        ViewGroup actionsContainer = m_tradeOnlyActionsContainer;
        Flow actionsFlow = m_tradeOnlyActionsFlow;

        // A non-null order id selects the trade-and-order container and makes the order details
        // panel clickable.
        boolean hasOrder = trade.getOrderId() != null;
        if (hasOrder) {
            actionsContainer = m_tradeAndOrderActionsContainer;
            actionsFlow = m_tradeAndOrderActionsFlow;

            m_tradeOrderDetailsDescription.setText(trade.getOrderDescription());
            // Each tap flips the stored setting and shows or hides the container to match, turning
            // the chevron up or down. If persistent storage is unavailable the tap does nothing.
            m_tradeOrderDetailsPanel.setOnClickListener(view -> {
                AppSettings st = UserPersistentStorage.getInstance();
                if (st != null) {
                    boolean isShowOrderDetails = !st.isShowOrderDetails();
                    st.setShowOrderDetails(isShowOrderDetails);
                    if (isShowOrderDetails) {
                        m_tradeAndOrderActionsContainer.setVisibility(View.VISIBLE);
                        m_tradeOrderDetailsChevron.setDirection(Chevron.Direction.UP);
                    } else {
                        m_tradeAndOrderActionsContainer.setVisibility(View.GONE);
                        m_tradeOrderDetailsChevron.setDirection(Chevron.Direction.DOWN);
                    }
                }
            });
        }

        // Without persistent storage the order details are treated as shown.
        boolean isShowOrderDetails = UserPersistentStorage.getInstance() == null
                || UserPersistentStorage.getInstance().isShowOrderDetails();
        BaseUIUtil.setVisible(m_tradeOnlyActionsContainer, !hasOrder);
        BaseUIUtil.setVisible(m_tradeAndOrderActionsContainer, hasOrder && isShowOrderDetails);

        m_tradeOrderDetailsChevron.setDirection(isShowOrderDetails ? Chevron.Direction.UP : Chevron.Direction.DOWN);
        BaseUIUtil.setVisible(m_tradeOrderDetailsPanel, hasOrder);

        // Keeps the first child and removes everything after it, namely the buttons from an
        // earlier call. For example, one first child plus four buttons gives removeViews(1, 4).
        actionsContainer.removeViews(1, actionsContainer.getChildCount() - 1);

        if (trade.isClosable()) {
            m_closeButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.close_white, R.string.CLOSE_POSITION);
            // Uses whatever record is stored at tap time, not at build time.
            m_closeButton.setOnClickListener(view -> {
                if (m_record != null) {
                    OrderActionsHelper helper = new OrderActionsHelper(this, Contract.fromRecord(m_record));
                    helper.createClosePositionOrder(trade.getPosition());
                }
            });
        }

        // While an update is pending, the exit strategy and order copy buttons are not added at
        // all.
        boolean isPendingUpdate = getSubscription().isPendingUpdate();

        OrderStatusSubscription status = getSubscription().getOrder();
        boolean hasActiveOrder = status != null && status.isActive();

        if (trade.allowsLorreVik() && !isPendingUpdate) {
            m_lorreVikButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.post_exit_strategy, R.string.EXIT_STRATEGY);
            m_lorreVikButton.setOnClickListener(view -> {
                onLorreVikButtonClick(trade, hasOrder);
            });
            // Enabled for trades without an order, or when the order's status is active;
            // onOrderStatusUpdate can change this later.
            BaseUIUtil.setEnabled(m_lorreVikButton, !hasOrder || hasActiveOrder);
        }
        if (trade.allowsOrderCopy() && hasOrder && !isPendingUpdate) {
            m_duplicateOrderButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.duplicate_ord, R.string.DUPLICATE_ORDER);
            m_oppositeOrderButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.post_oppst_order, R.string.OPPOSITE_ORDER);

            // The two handlers differ only in the last argument and read the presenter's
            // tradeDetails at tap time.
            m_duplicateOrderButton.setOnClickListener(view -> OrderActionsHelper.placeOrderOnRecord(this, m_record, getSubscription().tradeDetails, false));
            m_oppositeOrderButton.setOnClickListener(view -> OrderActionsHelper.placeOrderOnRecord(this, m_record, getSubscription().tradeDetails, true));
            BaseUIUtil.setEnabled(m_duplicateOrderButton, hasActiveOrder);
            BaseUIUtil.setEnabled(m_oppositeOrderButton, hasActiveOrder);
        }

        // The alert button is always added; whether it is enabled depends on
        // allowCreateAlertButton and is checked again when a record arrives.
        m_createAlertButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.cretae_alert, R.string.CREATE_ALERT);
        m_createAlertButton.setOnClickListener(view -> {
            if (m_record != null) {
                OrderActionsHelper helper = new OrderActionsHelper(this, Contract.fromRecord(m_record));
                // Looks up the allocation account by trade.getAccount(), not by the account id
                // used for isAllocationAcc.
                AllocationAccount allocationAccount = AllocationDataHolder.findAccountByIdOrName(trade.getAccount());
                startActivity(OrderActionsHelper.createAlertIntent(this, helper.getContractDetails(), helper.getContractDetails().getContractKey(), allocationAccount));
            }
        });
        BaseUIUtil.setEnabled(m_createAlertButton, allowCreateAlertButton());

        // Tax lot change is offered only for tax-eligible trades with an execution id in allocation accounts
        if (Control.getInstance().getAllowedFeatures().allowTaxOptimizer() &&
                trade.isTaxEligible() &&
                isAllocationAcc &&
                StringUtils.isNotEmpty(execId)) {
            View taxButton = addTradeAction(actionsContainer, actionsFlow, R.drawable.tax_optimizer, R.string.CHANGE_TAX_LOTS);
            taxButton.setVisibility(View.VISIBLE);
            String execIdF = execId;
            taxButton.setOnClickListener(view -> {
                // A parsed value of Integer.MAX_VALUE is passed as null instead of as a contract
                // id.
                int conId = ComboContract.parseConId(trade.getConidex());
                Intent intent = TaxOptimizerWebAppActivity.getStartIntent(this,
                        conId == Integer.MAX_VALUE ? null : conId,
                        m_symbol,
                        trade.getTradeDate(),
                        execIdF,
                        accountId);

                // The intent is marked transparent and started through roRwSwitchLogic rather than
                // by startActivity.
                intent.putExtra("atws.activity.transparent", true);
                roRwSwitchLogic().startRoRwSwitch(intent);
            });

            TooltipType tooltipType = TooltipType.TAXOPT_IN_TRADE;
            // The tooltip is created on the first pass only; on later passes it is cleared once
            // its type reports shown, so showTooltip then receives null.
            if (m_wlLibTooltip == null) {
                m_wlLibTooltip = TooltipFactory.getInstance().create(this, tooltipType, 49);
            } else if (tooltipType.isShown()) {
                m_wlLibTooltip = null;
            }

            showTooltip(m_wlLibTooltip, taxButton);
        } else if (CommonUtils2.isExtLogEnabled()) {
            // Each unmet condition adds its own fragment, so the log line lists every reason the
            // button is missing.
            CommonUtils2.logWarning("Taxlot button was hidden due: " +
                    (Control.getInstance().getAllowedFeatures().allowTaxOptimizer() ? "" : " no allowed feature received") +
                    (trade.isTaxEligible() ? "" : " no Tax eligible flag received") +
                    (isAllocationAcc ? "" : " trade was made not for accountStr") +
                    (StringUtils.isEmpty(execId) ? " no trade id found" : ""));
        }

        m_adapter.notifyDataSetChanged();
        // The record is looked up from the trade's conidex, stored on the presenter and then
        // applied right away.
        getSubscription().setRecord(Control.getInstance().getRecord(new ComboContract(trade.getConidex())));
        updateFromRecord(getSubscription().getRecord());

        // Only auto-allocated trades get the bottom panel and the handler that calls showTorviTec.
        if (autoAllocated) {
            m_bottomPanel.setVisibility(View.VISIBLE);
            m_manageRecInv.setOnClickListener(v -> getSubscription().showTorviTec());
        }
    }

    @Override
    public void updateFromRecord(Record record) {
        // Everything runs on the UI thread, because the record can arrive from outside it and the
        // views and m_record are touched here.
        runOnUiThread(() -> {
            m_record = record;
            // The price panel click listener is attached only once, and its lambda reads the latest
            // stored record.
            if (!m_listenersSet) {
                // The lambda reads m_record when tapped, so one listener keeps working for every
                // later record.
                m_pricePanel.setCollapsingClickListener(v -> BaseUIUtil.showInfo(this, m_record.getV0Value()));
                m_listenersSet = true;
            }
            boolean isRt = Control.getInstance().getAllowedFeatures().allowClosePosition();
            int refColor = BaseUIUtil.getPriceColor(record, record.getChange(), false);
            m_pricePanel.applyRecord(record, refColor);
            BaseUIUtil.setEnabled(m_createAlertButton, allowCreateAlertButton());
            //noinspection ConstantConditions
            BaseUIUtil.setEnabled(m_closeButton, isRt || !record.isCloseRestricted());
        });
    }

    /**
     * Does nothing without a record. With an order it opens the exit strategy only while the order
     * is active, passing the order id parsed as a Long; without an order it passes null.
     */
    private void onLorreVikButtonClick(Trade trade, boolean hasOrder) {
        if (m_record != null) {
            OrderActionsHelper helper = new OrderActionsHelper(this, Contract.fromRecord(m_record));
            if (hasOrder) {
                OrderStatusSubscription status = getSubscription().getOrder();
                if (status != null && status.isActive()) {
                    OrderActionsHelper.showLorreVikForOrder(this, helper.getContractDetails(), trade, Long.valueOf(trade.getOrderId()));
                }
            } else {
                OrderActionsHelper.showLorreVikForOrder(this, helper.getContractDetails(), trade, null);
            }
        }
    }

    @Override
    public int contentViewId() {
        return R.layout.trade_detail;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }

    /**
     * Passes TableAdapter the row layout, 0 and a separate
     * atws.activity.trades.TradeDetailsAdapter built from an empty String array.
     */
    public static class TradeDetailsAdapter extends TableAdapter<atws.activity.trades.TradeDetailsAdapter.DetailItem> {

        public TradeDetailsAdapter(Activity activity) {
            super(activity, R.layout.trade_detail_row_layout, 0, new atws.activity.trades.TradeDetailsAdapter(new String[0]));
        }
    }


    /**
     * An inner class, so its click handler can reach the activity's presenter.
     */
    public class PricePanel extends PricePanelViewModel {

        /**
         * Turns off extras, shows the launch text as description, shows the full details icon and
         * makes a tap on the panel open instrument details.
         */
        public PricePanel(Activity activity,
                          View rootView,
                          String pricePanelInfo) {
            super(activity, rootView, null, false);
            disableExtras();
            getDescriptionView().setText(pricePanelInfo);
            rootView.findViewById(R.id.full_cd_icon).setVisibility(View.VISIBLE);

            rootView.setOnClickListener(v -> onLastExchangeClick(v));
        }

        /**
         * Left empty, so calling it changes nothing here and the description set in the
         * constructor stays.
         */
        @Override
        public void updateContractDescription() {
        }

        private void onLastExchangeClick(View v) {
            TradeDetailsActivity.this.getSubscription().openInstrumentDetails();
        }

        /**
         * Shows the trade's position text, or hides the position view when that text is empty.
         */
        public void setPriceText(Trade trade) {
            BaseUIUtil.setTextOrHide(getPositionHolder(), trade.getPositionText());
        }
    }
}
