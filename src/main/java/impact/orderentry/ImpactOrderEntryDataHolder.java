/*
 * Gathers the editors of an order-entry screen and turns their values into order requests, rule
 * requests and saved state. The constructor builds eight editable editors (account, order type,
 * time in force, market hours, amount, quantity, limit price, stop price) and three view-only
 * rows, then registers all eleven with the base holder. Every value change passes through one
 * listener, which can be switched off, into onEditorValueChanged. That method refreshes the
 * summary, visibility, rule requests and host callbacks. buildJson, buildOrderInternal and
 * toParcelable each read the same editors into a different output. For crypto contracts, the
 * amount and quantity editors are kept in step by syncOppositeEditor. An OrderEditorFields adapter
 * gives the bottom-sheet editor dialog access to the editors, and setEditorType opens that dialog
 * or the account sheet through the fragment manager.
 */
package impact.orderentry;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.orders.ImpactOrderEditFragment;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.account.AllocationListener;
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.orders.PriceCapCalculator;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.oe2.MarketHours;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.activity.orders.oe2.Oe2OrderType;
import atws.shared.app.DefaultAccountManager;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;

import orders.editor.EditorInitializerData;
import orders.editor.OrderEditorFields;
import orders.editor.OrderEditorState;

import app.resources.AndroidResources;

import control.Control;
import control.OrderSide;
import control.PriceRule;
import control.PriceValue;
import control.Record;

import account.AllocationAccount;

import app.contract3.SecType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.ConfirmDialog;

import messages.InvalidDataException;

import common.BaseUtils;

import host.TagLogger;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.ExchangeCapabilities;
import orders.OrderPresets;
import orders.TimeInForce;
import orders.OrderType;
import orders.OrderRequest2;

import org.json.JSONObject;

import utils.CommonUtils2;
import utils.Optional2;

import orderentry.editors.AbstractOrderEditor;
import orderentry.editors.AccountEditor;
import orderentry.editors.AmountEditor;
import orderentry.editors.FilledValueEditor;
import orderentry.editors.ImpactLogoEditor;
import orderentry.editors.ImpactOrderTypeEditor;
import orderentry.editors.ImpactQuantityRow;
import orderentry.editors.LimitPriceEditor;
import orderentry.editors.MarketHoursEditor;
import orderentry.editors.OrderStatusEditor;
import orderentry.editors.PriceEditor;
import orderentry.editors.QuantityField;
import orderentry.editors.StopPriceField;
import orderentry.editors.TifField;

/**
 * Serves as both the base order-entry holder and the OrderEditorState that the editors call back
 * into. Every editor receives this instance at construction, so editor code reads and changes this
 * holder's state directly.
 */
public class ImpactOrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderEditorState {

    /**
     * Resolved once, when the class loads. updateSummary passes it to OrderUtils.formatOrderValue
     * as the text to show when there is no value.
     */
    public static final String naText = AndroidResources.getString(R.string.N_A);
    /**
     * Copied from the host once in the constructor. isClosePosition and isCloseSide return these
     * copies, so later changes on the host do not show up here.
     */
    public final boolean closePosition;
    public final boolean closeSide;
    public final OrderEntryHost host;
    /**
     * accentColor and accentColorAlt get the same theme colour through a chained assignment.
     * getSellColor returns the first and getBuyColor the second, so both sides use one colour.
     */
    public final int accentColor;
    public final int accentColorAlt;
    /**
     * secondaryTextColor and defaultTextColor get the same colour-selector value. getSellValue
     * returns the first and getBuyValue the second.
     */
    public final int secondaryTextColor;
    public final int defaultTextColor;
    public final String origin;
    public final AccountEditor accountEditor;
    public final ImpactOrderTypeEditor orderTypeEditor;
    public final TifField tifEditor;
    public final MarketHoursEditor marketHoursEditor;
    public final AmountEditor amountEditor;
    public final QuantityField quantityEditor;
    public final LimitPriceEditor limitPriceEditor;
    public final StopPriceField stopPriceEditor;
    public final OrderEditorFields editorCallbacks;
    /**
     * Written by updateSummary (null when nothing can be computed) and by updateSummaryText (an
     * empty string when nothing can be shown). It is read back through getSummaryText.
     */
    public volatile String summaryText;
    /**
     * Holds the last order passed to setCurrentOrder that was an Order.OrderSettings, and
     * getOrderSettings returns it. A later null order or an order of another type leaves it
     * unchanged.
     */
    public Order.OrderSettings rulesSource;
    public final TagLogger logger = new TagLogger("ImpactOrderEntryDataHolder");
    /**
     * Set inside updateSummary once a summary has been computed. While it is true, onRecordUpdated
     * skips updateSummary for non-crypto contracts, so record ticks no longer recompute the
     * summary.
     */
    public final AtomicBoolean amountAdjusted = new AtomicBoolean(false);

    /**
     * One listener shared by all eight editable editors. While it is switched off, changes are
     * only logged and then dropped. This stops bulk programmatic updates from starting the
     * onEditorValueChanged refresh chain once per editor.
     */
    public final OrderParamBase.EnableToggle orderChangeCallback = new OrderParamBase.EnableToggle() {
        @Override public void onValueChanged(Object sender, Object value) {
            if (!isEnabled()) {
                CommonUtils2.logMessageWithFlag("ImpactOrderEntryDataHolder.ManagedOrderChangeCallback ignored "
                        + sender + "|value" + value, true);
                return;
            }
            onManagedOrderChanged(ImpactOrderEntryDataHolder.this, sender, value);
        }
    };

    /**
     * Receives the choice made in the account bottom sheet. The account editor is always updated,
     * even with null, but the host only receives the account when it is a single real account, not
     * null and not the all-accounts entry.
     */
    public final AllocationListener accountSheetListener = new AllocationListener() {
        @Override public void onAccountChosen(AllocationAccount account) {
            getAccountEditor(ImpactOrderEntryDataHolder.this).setValue(new OrderParamValueHolder<>(account));
            if (account == null || AllocationAccount.isAllAccount(account)) return;
            getHost(ImpactOrderEntryDataHolder.this).setAccount(account);
        }

        @Override public void onClose() {}

        // Limits the sheet to the account names listed in the current rules response, so only
        // accounts that the rules allow can be picked.
        @Override public List<String> getAccountFilter() {
            List<String> orderAccounts = OrderUtils.getAccountDisplayNames(getRulesResponse());
            return orderAccounts;
        }
    };

    /**
     * Editors are bound to views found through the host, so the host's layout must already be
     * inflated. editorCallbacks is created only after every editor field is set, because its
     * methods read those fields.
     */
    public ImpactOrderEntryDataHolder(OrderEntryHost host) {
        super(host);
        this.host = host;
        Activity activity = host.getActivity();
        closePosition = host.isClosePosition();
        closeSide = host.isCloseSide();
        origin = host.orderOrigin();
        Activity activity1 = host.getActivity();
        // Chained assignments give both text-colour fields one value and both accent fields
        // another.
        secondaryTextColor = defaultTextColor = ContextCompat.getColor(activity, R.color.impact_button_secondary_text_color_selector);
        accentColor = accentColorAlt = BaseUIUtil.getThemeColor(activity1, R.attr.impact_accent);
        // The account editor is display-only and is edited through the account sheet, not inline.
        // Its anchor is looked up on the activity, while the other editors use host.findViewById.
        accountEditor = new AccountEditor(this,
                new OrderFieldsBuilder<OrderParamValueHolder<AllocationAccount>>()
                        .setAnchor(host.getActivity().findViewById(R.id.account_label_container))
                        .setActivity(activity)
                        .setListener(orderChangeCallback)
                        .setInfoViewId(R.id.SpinnerAccount)
                        .setFocusViewId(R.id.accountTextPrimary)
                        .setDisplayOnly(true)
        );
        orderTypeEditor = new ImpactOrderTypeEditor(this,
                new OrderFieldsBuilder<OrderParamValueHolder<OrderType>>()
                        .setAnchor(host.findViewById(R.id.orderTypeHolder))
                        .setActivity(host.getActivity())
                        .setListener(orderChangeCallback)
                        .setInfoViewId(R.id.SpinnerOType)
                        .setValueViewId(R.id.TextViewOTypeValue)
                        .setFocusViewId(R.id.SpinnerOrdTypeLabel)
        );
        tifEditor = new TifField(this,
                new OrderFieldsBuilder<OrderParamValueHolder<ExchangeCapabilities>>()
                        .setAnchor(host.findViewById(R.id.LinearLayoutTIFHolder))
                        .setActivity(host.getActivity())
                        .setListener(orderChangeCallback)
                        .setInfoViewId(R.id.SpinnerTIF)
                        .setValueViewId(R.id.TextViewTIFValue)
                        .setFocusViewId(R.id.SpinnerTifLabel)
        );
        marketHoursEditor = new MarketHoursEditor(this,
                new OrderFieldsBuilder<OrderParamValueHolder<MarketHours>>()
                        .setAnchor(host.findViewById(R.id.LinearLayoutMarketHoursHolder))
                        .setActivity(host.getActivity())
                        .setListener(orderChangeCallback)
                        .setInfoViewId(R.id.SpinnerMarketHours)
                        .setValueViewId(R.id.TextViewMarketHoursValue)
                        .setFocusViewId(R.id.SpinnerMarketHoursLabel)
        );
        amountEditor = new AmountEditor(this,
                new OrderFieldsBuilder<OrderParamValueHolder<Double>>()
                        .setAnchor(host.findViewById(R.id.LinearLayoutAmountHolder))
                        .setActivity(host.getActivity())
                        .setListener(orderChangeCallback)
                        .setEditViewId(R.id.AmountEditor)
                        .setValueViewId(R.id.TextViewAmountValue)
                        .setTextViewId(R.id.AmountPlus)
                        .setIconViewId(R.id.AmountMinus)
        );
        quantityEditor = new QuantityField(this,
                new OrderFieldsBuilder<OrderParamValueHolder<Double>>()
                        .setAnchor(host.findViewById(R.id.LinearLayoutQTYHolder))
                        .setActivity(host.getActivity())
                        .setListener(orderChangeCallback)
                        .setEditViewId(R.id.QtyEditor)
                        .setValueViewId(R.id.TextViewQTYValue)
                        .setTextViewId(R.id.QtyPlus)
                        .setIconViewId(R.id.QtyMinus)
        );
        limitPriceEditor = new LimitPriceEditor(this,
                new OrderFieldsBuilder<OrderParamValueHolder<PriceValue>>()
                        .setAnchor(host.findViewById(R.id.LinearLayoutLimitHolder))
                        .setActivity(host.getActivity())
                        .setListener(orderChangeCallback)
                        .setEditViewId(R.id.LmtPriceEditor)
                        .setValueViewId(R.id.TextViewLimitValue)
                        .setTextViewId(R.id.LmtPricePlus)
                        .setIconViewId(R.id.LmtPriceMinus)
        );
        stopPriceEditor = new StopPriceField(this,
                new OrderFieldsBuilder<OrderParamValueHolder<PriceValue>>()
                        .setAnchor(host.findViewById(R.id.LinearLayoutStopHolder))
                        .setActivity(host.getActivity())
                        .setListener(orderChangeCallback)
                        .setEditViewId(R.id.StopPriceEditor)
                        .setValueViewId(R.id.TextViewStopValue)
                        .setTextViewId(R.id.StopPricePlus)
                        .setIconViewId(R.id.StopPriceMinus)
        );
        // Registration order is the order in which validateFields, run2 and setCurrentOrder walk
        // the parameters.
        add(accountEditor);
        add(orderTypeEditor);
        add(tifEditor);
        add(marketHoursEditor);
        add(amountEditor);
        add(quantityEditor);
        add(limitPriceEditor);
        add(stopPriceEditor);
        // These three rows carry Void values and get no listener, so they never trigger
        // onEditorValueChanged. They are still registered, so setCurrentOrder and run2 treat them
        // like the other editors.
        add(new ImpactLogoEditor(this, new OrderFieldsBuilder<OrderParamValueHolder<Void>>()
                .setAnchor(host.findViewById(R.id.order_status_details_holder))
                .setActivity(activity)));
        add(new FilledValueEditor(this, new OrderFieldsBuilder<OrderParamValueHolder<Void>>()
                .setAnchor(host.findViewById(R.id.order_filled_holder))
                .setActivity(activity)));
        add(new OrderStatusEditor(this, new OrderFieldsBuilder<OrderParamValueHolder<Void>>()
                .setAnchor(host.findViewById(R.id.order_status_holder))
                .setActivity(activity)));
        editorCallbacks = createEditorCallbacks();
        // Activities that are not FragmentActivity skip both steps, so no old dialog is dismissed
        // and the sheet listener is not rebound.
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // The tag "OrderEntryEditorBottomSheetDialog" is the key that setEditorType and
            // clearOrder also use to find the dialog. A dialog left over from an earlier holder is
            // dismissed here, so it cannot keep writing to editors that are no longer in use.
            Fragment existing = fm.findFragmentByTag("OrderEntryEditorBottomSheetDialog");
            if (existing instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) existing).dismiss();
            }
            // Rebinds any account sheet that is already showing to this instance's listener, so
            // its choice reaches these editors.
            Oe2AccountBottomSheetDialogFragment.Companion.updateAccountChangeListener(fm, accountSheetListener);
        }
    }

    /**
     * Static forwarders let the anonymous listener and adapter classes reach this holder's members
     * through an explicit holder argument.
     */
    public static void onManagedOrderChanged(ImpactOrderEntryDataHolder holder, Object sender, Object value) {
        holder.onEditorValueChanged(sender, value);
    }

    public static AccountEditor getAccountEditor(ImpactOrderEntryDataHolder holder) {
        return holder.accountEditor;
    }

    public static QuantityField getQuantityEditor(ImpactOrderEntryDataHolder holder) {
        return holder.quantityEditor;
    }

    public static String getSummaryText(ImpactOrderEntryDataHolder holder) {
        return holder.summaryText;
    }

    public static OrderEntryHost getHost(ImpactOrderEntryDataHolder holder) {
        return holder.host;
    }

    /**
     * Forwards to refreshEditMode. The adapter's setEnabled calls it with its flag.
     */
    public static void applyEditMode(ImpactOrderEntryDataHolder holder, boolean enable) {
        holder.refreshEditMode(enable);
    }

    public static StopPriceField getStopPriceEditor(ImpactOrderEntryDataHolder holder) {
        return holder.stopPriceEditor;
    }

    public static LimitPriceEditor getLimitPriceEditor(ImpactOrderEntryDataHolder holder) {
        return holder.limitPriceEditor;
    }

    public static ImpactOrderTypeEditor getOrderTypeEditor(ImpactOrderEntryDataHolder holder) {
        return holder.orderTypeEditor;
    }

    public static TifField getTifEditor(ImpactOrderEntryDataHolder holder) {
        return holder.tifEditor;
    }

    public static MarketHoursEditor getMarketHoursEditor(ImpactOrderEntryDataHolder holder) {
        return holder.marketHoursEditor;
    }

    public static AmountEditor getAmountEditor(ImpactOrderEntryDataHolder holder) {
        return holder.amountEditor;
    }

    /**
     * Asks the host for new rules only when a limit or stop editor is in read-only state but holds
     * no valid value. Otherwise the type change needs no new request. onEditorValueChanged posts
     * this method.
     */
    private void requestOrderRulesOnTypeChange() {
        if (hasPendingEditors()) {
            host.requestOrderRules(OrderRulesType.ORDER_TYPE_CHANGE);
        }
    }

    /**
     * Resolves the default account against the current rules. The selected account becomes the
     * primary entry and the resolved default the secondary one, and multi-select is on only when
     * the server set the default. The sheet closes when a choice is made, and the result comes
     * back through accountSheetListener.
     */
    private void showAccountSheet(FragmentManager fm, DefaultAccountManager dam) {
        DefaultAccountManager.DefaultAccountState state = dam.resolveDefaultAccount(Optional2.of(getOrderRules()));
        Oe2AccountBottomSheetDialogFragment.showIfNeeded(fm,
                new Oe2AccountBottomSheetDialogFragment.BundleBuilder()
                        .setPrimaryAccount(Optional2.ofNullable(getAccount()))
                        .setSecondaryAccount(Optional2.ofNullable(state.getAccount()))
                        .setMultiSelect(state.isSetByServer())
                        .setDismissOnSelect(true)
                        .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                        .setShowAccountNames(true),
                accountSheetListener);
    }

    @Override
    public int getSellColor() {
        return accentColor;
    }

    /**
     * The flag goes to setOvernight, and this class's override of setOvernight also calls
     * refreshEditorModes. Lot rounding follows isPreview() as it stands after that call. Both the
     * quantity and amount rows are made visible whatever the mode.
     */
    public final void refreshEditMode(boolean overnight) {
        setOvernight(overnight);
        quantityEditor.roundToLot(isPreview());
        quantityEditor.setVisible(true);
        amountEditor.setVisible(true);
        EditText qtyField = (EditText) quantityEditor.getBinder().getEditView();
        // When the quantity field already has focus its text is selected, so the next keystroke
        // replaces the value instead of adding to it.
        if (qtyField.hasFocus()) {
            qtyField.selectAll();
        }
        final OrderRulesResponse rules = getOrderRules();
        // The price-cap warning appears only in preview mode when rules exist and report
        // themselves as magnified. Without rules no dialog is shown.
        if (isPreview() && rules != null && rules.isMagnified()) {
            OrderEntryCallbacks cell = getOrderHost();
            PriceCapCalculator.showWarningDialog(cell.getRecord().getComboContract(), rules, cell.getActivity());
        }
    }

    /**
     * Writes to the primary control, which is the amount editor for a crypto contract in preview
     * mode and the quantity editor otherwise. setValueIfChanged leaves the editor alone when the
     * value is equal.
     */
    public void setQuantityValue(final double value) {
        getPrimaryControl().setValueIfChanged(new OrderParamValueHolder<>(value));
    }

    @Override
    public void updateUi() {
        // needsRefresh is also true when the host has locked the order. Every price, size, type
        // and TIF editor shares that one flag, and market hours is also enabled whenever the host
        // is editable.
        final boolean ready = needsRefresh();
        quantityEditor.setEnabled(ready);
        amountEditor.setEnabled(ready);
        tifEditor.setEnabled(ready);
        marketHoursEditor.setEnabled(ready || isEditable());
        orderTypeEditor.setEnabled(ready);
        limitPriceEditor.setEnabled(ready);
        stopPriceEditor.setEnabled(ready);
    }

    public void updateSliderLabels(TwsSlider slider) {
        // The side character 'B' means buy, and any other character is treated as sell. For
        // example, an unrestricted sell order shows the slide-to-sell text at the end and the
        // submitting text at the start and selected positions. A restricted order shows the
        // preview text in all three places.
        final boolean buy = 'B' == getOrderHost().side();
        final boolean preview = isRestricted();
        final String primary = preview
                ? AndroidResources.getString(R.string.PREVIEW_ORDER)
                : buy
                  ? AndroidResources.getString(R.string.SLIDE_TO_BUY)
                  : AndroidResources.getString(R.string.SLIDE_TO_SELL);
        final String secondary = preview
                ? AndroidResources.getString(R.string.PREVIEW_ORDER)
                : AndroidResources.getString(R.string.SUBMITTING);
        slider.setEndText(primary);
        slider.setStartText(secondary);
        slider.setSelectedText(secondary);
        applySliderStyle(slider);
    }

    public final boolean canRequestRules() {
        // True when the rules response, account, order type and security type allow the quantity
        // to be edited. isDirty and the value summary use this.
        return OrderUtils.isQuantityEditable(getRulesResponse(), getAccount(), getOrderType(), getTable());
    }

    @Override
    public JSONObject buildJson(OrderRulesType rulesType, boolean overnight) {
        // Returns null when the order type editor rejects its current value, so callers must
        // handle a missing request body.
        final OrderType orderType = getOrderType();
        if (!orderTypeEditor.isValueValid(new OrderParamValueHolder<OrderType>(orderType))) {
            CommonUtils2.logErrorMessage("Cannot request order rules as the order type is invalid");
            return null;
        }
        // The quantity editor's value goes into one of two request slots. In preview mode it is
        // sent as the amount and the quantity is null; otherwise it is sent as the quantity. For
        // example, 0.5 in preview mode gives quantity null and amount 0.5.
        final Object quantity = getEditorValue(quantityEditor);
        final boolean preview = isPreview();
        final Object stealthyQty = preview ? null : quantity;
        final Object stealthyAmount = preview ? quantity : null;
        // These fields are always sent empty in this request.
        final Object defaultQty = null;
        final Object auxPrice = null;
        final Object defaultAuxPrice = null;
        final CharSequence orderTypeCode = orderType.getToken().getDisplayName();
        final Object displaySize = null;
        final Object limitPrice = getEditorValue(limitPriceEditor);
        final Object stopPrice = getEditorValue(stopPriceEditor);
        final Object trailAmount = null;
        final Object trailStopPrice = null;
        final Object allOrNone = null;
        // The TIF code is sent only when the TIF editor is valid, and extended hours only when the
        // market-hours editor is in read-only state. In every other case the TIF code is null and
        // outsideRth is false.
        final String tifCode = tifEditor.isValid()
                ? tifEditor.readValue().getValue().getExchange().getCode()
                : null;
        final boolean outsideRth = marketHoursEditor.isReadOnlyState()
                ? marketHoursEditor.isExtendedSelected()
                : false;
        final OrderRulesType nextType = rulesType;
        // The overnight argument is passed on as the request's validate-only flag.
        final boolean validateOnly = overnight;
        return OrderPresets.buildSecondaryRequest(
                getOrderRuleSet(), nextType, validateOnly, stealthyQty, stealthyAmount, defaultQty,
                orderTypeCode.toString(), limitPrice, stopPrice, trailAmount, trailStopPrice,
                displaySize, tifCode, outsideRth, auxPrice, (String) defaultAuxPrice, allOrNone, null
        );
    }

    @Override
    public void setCurrentOrder(Order order, List<OrderParamBase<?>> orderParameters, boolean receivedServerData, OrderRulesType source) {
        // The base holder stores the order first. The steps below read it back through
        // getSubmitted and the parameters.
        super.setCurrentOrder(order, orderParameters, receivedServerData, source);
        // The order is kept for getOrderSettings only when it is an OrderSettings. A null order
        // returns before any editor is touched.
        if (order instanceof Order.OrderSettings) {
            rulesSource = (Order.OrderSettings) order;
        }
        if (order == null) {
            return;
        }

        // disable the text watchers while we're applying order params
        for (OrderParamBase<?> param : orderParameters) {
            // Every parameter must be an AbstractOrderEditor, or this cast throws. Rows without a
            // binder are skipped.
            ImpactQuantityRow row = ((AbstractOrderEditor<?>) param).getBinder();
            if (row != null) {
                row.disableTextWatcher();
            }
        }

        // A parameter takes its value from the order only when the order has data and one of three
        // holds: the order was submitted, the parameter is hidden for this rules source, or it is
        // supported for it. For example, an unsubmitted order leaves a visible, unsupported editor
        // with the value the user typed.
        final boolean submitted = getSubmitted();
        for (OrderParamBase<?> param : orderParameters) {
            if (order.hasData() && (submitted || !param.isVisibleFor(source) || param.isSupported2(source))) {
                param.onExternalValue(order);
            }
        }
        // enable them back
        for (OrderParamBase<?> param : orderParameters) {
            ImpactQuantityRow row = ((AbstractOrderEditor<?>) param).getBinder();
            if (row != null) {
                row.enableTextWatcher();
            }
        }
        // Order of steps: visibility, then rows, then the host's order-type badge. The crypto sync
        // then runs with submitted=true, so the opposite editor is overwritten even if it has
        // focus, and the summary comes last.
        checkVisibility();
        resetRows();
        decorateOrderType();
        updateEditorsForMode(true);
        updateSummary();
        // On an initial rules load with no side, the TIF falls back to its default.
        if (OrderRulesType.initial(source) && !hasSide()) {
            tifEditor.resetToDefault();
        }

        // Unchecked cast. A null holder skips the host notification, and a holder that wraps null
        // is passed to the host as null.
        OrderParamValueHolder<AllocationAccount> value = (OrderParamValueHolder<AllocationAccount>) accountEditor.readValue();
        if (value != null) {
            getOrderHost().onAccountSelected(value.getValue());
        }
        // Always runs, so the host learns the quantity after every non-null order is applied, even
        // when it did not change.
        notifyQuantityChanged();
    }

    /**
     * Copies the trigger editor's value, converted, into the opposite editor. This happens only
     * when the opposite editor is in read-only state and either submitted is true or the opposite
     * field does not have focus, so text the user is typing is never replaced. For example,
     * submitted=false with the opposite field focused changes nothing except the summary text.
     */
    public final void syncOppositeEditor(QuantityField trigger, QuantityField opposite, final boolean isAmount, final boolean submitted) {
        if (opposite.isReadOnlyState()) {
            if (submitted || !opposite.getBinder().getEditView().hasFocus()) {
                OrderParamValueHolder<Double> valid = trigger.readValue();
                if (valid != null) {
                    // The price comes from the record or snapshot and a preview order built
                    // without validation. That order can be null when building fails. A null
                    // trigger value counts as 0 when rounded.
                    final Double limitPrice = PriceCapCalculator.resolveOrderPrice(getRecordOrSnapshot(), buildPreviewOrder(host.getRecord().getConid()), getRulesResponse());
                    double value = OrderUtils.roundQuantity(getRulesResponse(), limitPrice, isAmount, CommonUtils2.doubleOrDefault(valid.getValue(), 0D));
                    opposite.setControlValue(new OrderParamValueHolder<>(value));
                }
            }
        }
        // Runs on every path, including when nothing was copied.
        updateSummaryText();
    }

    public final void updateSummaryText() {
        // The summary shows the editor that is not the user's main input for the mode: the
        // quantity editor in preview mode, the amount editor otherwise. When that editor is not in
        // read-only state or holds nothing, an empty string goes to the host.
        final QuantityField ctrl = isPreview() ? quantityEditor : amountEditor;
        if (ctrl.isReadOnlyState()) {
            final OrderParamValueHolder<Double> value = ctrl.readValue();
            if (value != null) {
                summaryText = ctrl.formatValue(value.getValue(), false);
                host.setOrderValue(summaryText);
                return;
            }
        }
        summaryText = "";
        host.setOrderValue(summaryText);
    }

    @Override
    public void applyRules(OrderRulesResponse response, char inputType) {
        // The base applies the rules first. The summary, the crypto quantity/amount sync and the
        // keyboard input types are then recomputed against the new rules.
        super.applyRules(response, inputType);
        updateSummary();
        recalcOrderRules();
        quantityEditor.updateInputType();
        amountEditor.updateInputType();
    }

    /**
     * Acts only for crypto contracts whose order type and side map to a display rule. When
     * isPreview differs from the rule's amount mode, setOvernight is called with that mode, which
     * also refreshes the editors' display text and input types.
     */
    public void refreshCryptoMode() {
        if (!SecType.isCrypto(getTable())) {
            return;
        }
        CryptoDisplayRule rule = getCryptoDisplayRule();
        if (rule == null) {
            return;
        }

        if (isPreview() != rule.isAmountMode()) {
            setOvernight(rule.isAmountMode());
        }
    }

    public final void refreshEditorModes() {
        final boolean preview = isPreview();
        // Both editors are told the current mode, so their labels and keyboard types agree with
        // which one is primary.
        quantityEditor.updateDisplayText(preview);
        quantityEditor.updateInputType();
        amountEditor.updateDisplayText(preview);
        amountEditor.updateInputType();
    }

    @Override
    public void setDisplayTitle(String dispayTitle) {
        // After the quantity editor's hint changes, the open bottom sheet, if any, is asked to
        // redraw its quantity editor. The cast assumes the host's activity is a FragmentActivity.
        quantityEditor.setHint(dispayTitle);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(),
                Oe2EditorType.QUANTITY);
    }

    @Override
    public void setDisplaySubtitle(String dispaySubtitle) {
        quantityEditor.setLabel(dispaySubtitle);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(),
                Oe2EditorType.QUANTITY);
    }

    @Override
    public StringBuilder collectErrors() {
        // The account check runs only when the host has no allocation. A null account always adds
        // the message. A selected account adds it only when it is the all-accounts entry. The
        // global default account is used only when the selection is non-null, so it never decides
        // the null case.
        final StringBuilder sb = super.collectErrors();
        if (host.getAllocation() == null) {
            final AllocationAccount account = getAccount();
            final AllocationAccount defaultAccount = account != null ? account : Control.getInstance().getAccount();
            if (account == null || AllocationAccount.isAllAccount(defaultAccount)) {
                BaseUIUtil.appendSeparator(sb, "\n");
                sb.append(AndroidResources.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
        }
        // Any preview text from the primary control is added as one more line.
        String tmp = getPrimaryControl().buildPreview();
        if (tmp != null) {
            BaseUIUtil.appendSeparator(sb, "\n");
            sb.append(tmp);
        }
        return sb;
    }

    @Override
    public boolean validateFields(boolean orderType, boolean amount, boolean marketHours) {
        // Returns true as soon as any modified parameter is found that the flags do not exclude.
        // orderType excludes the order type editor, amount excludes both the quantity and amount
        // editors, and marketHours excludes the market-hours editor. For example, with all three
        // flags set and only the order type and quantity modified, the result is false.
        for (OrderParamBase<?> param : this) {
            if (param.isModified()) {
                if (!orderType || param != orderTypeEditor)
                    if (!amount || (param != quantityEditor && param != amountEditor))
                        if (!marketHours || param != marketHoursEditor)
                            return true;
            }
        }
        return false;
    }

    @Override
    public boolean needsRefresh() {
        // A lock on the host counts as needing a refresh, and updateUi then enables the editors.
        return super.needsRefresh() || host.isOrderLocked();
    }

    @Override
    public void run2() {
        // Every registered parameter, including the three view-only rows, must be an
        // AbstractOrderEditor, because each one is cast.
        for (OrderParamBase<?> param : this) {
            ((AbstractOrderEditor<?>) param).run2();
        }
    }

    /**
     * Creates the callbacks used by the editor bottom sheet dialog.
     */
    public final OrderEditorFields createEditorCallbacks() {
        // The adapter holds one piece of state, activeEditor. setEditorType and clearActiveFocus
        // use it to move the highlight between rows.
        return new OrderEditorFields() {
            public AbstractOrderEditor<?> activeEditor;

            @Override
            public void clearFields() {
                // Focus is cleared before transmitting, so a field still being edited is finished
                // first. The host's fragment must be an ImpactOrderEditFragment, or the cast
                // throws.
                clearActiveFocus();
                ((ImpactOrderEditFragment) getHost(ImpactOrderEntryDataHolder.this).getFragment()).transmitOrder();
            }

            @Override
            public OrderSide getDisplayOptions() {
                // Converts the holder's side character into an OrderSide.
                return OrderSide.fromChar(ImpactOrderEntryDataHolder.this.side());
            }

            @Override
            public void setEditorType(Oe2EditorType editorType) {
                // Maps each dialog editor type to its editor. Any type not listed throws
                // IllegalArgumentException before the current highlight is touched.
                final AbstractOrderEditor<?> next;
                switch (editorType) {
                    case ACCOUNT:
                        next = getAccountEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    case ORDER_TYPE:
                        next = getOrderTypeEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    case LIMIT_PRICE:
                        next = getLimitPriceEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    case AMOUNT:
                        next = getAmountEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    case QUANTITY:
                        next = getQuantityEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    case TIF:
                        next = getTifEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    case MARKET_HOURS:
                        next = getMarketHoursEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    case STOP_PRICE:
                        next = getStopPriceEditor(ImpactOrderEntryDataHolder.this);
                        break;
                    default:
                        throw new IllegalArgumentException("Not supported Editor type.");
                }
                // The previous row is deselected before the new one is chosen, so at most one row
                // shows as selected. Rows without a binder or focus view just skip the matching
                // step.
                if (activeEditor != null && activeEditor.getBinder() != null) {
                    activeEditor.getBinder().setSelectedState(false);
                }
                activeEditor = next;
                final ImpactQuantityRow row = next.getBinder();
                final View focusView = row != null ? row.getFocusView() : null;
                if (focusView != null) {
                    focusView.requestFocus();
                }
                if (row != null) {
                    row.setSelectedState(true);
                }
            }

            @Override
            public List<ExchangeCapabilities> getChildOrders() {
                // Returns the TIF editor's options list.
                return getTifEditor(ImpactOrderEntryDataHolder.this).getOptions();
            }

            @Override
            public EditText getQuantityField() {
                return (EditText) getLimitPriceEditor(ImpactOrderEntryDataHolder.this).getBinder().getEditView();
            }

            @Override
            public OrderRulesResponse getRulesResponse() {
                return ImpactOrderEntryDataHolder.this.getRulesResponse();
            }

            @Override
            public double getQuantity() {
                // Returns 0 when the quantity editor holds nothing or holds null.
                OrderParamValueHolder<Double> value = getQuantityEditor(ImpactOrderEntryDataHolder.this).readValue();
                return value != null ? CommonUtils2.doubleOrDefault(value.getValue(), 0) : 0;
            }

            public final void clearActiveFocus() {
                // Does nothing unless the active editor has a row with a focus view. activeEditor
                // is not cleared, so a later call acts on the same row again.
                final ImpactQuantityRow row = activeEditor != null ? activeEditor.getBinder() : null;
                final View focusTarget = row != null ? row.getFocusView() : null;
                if (focusTarget != null) {
                    focusTarget.clearFocus();
                    row.setSelectedState(false);
                    // The focused accessibility event is sent after focus is cleared, so
                    // accessibility services receive a focus event for this view.
                    focusTarget.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }

            @Override
            public SecType getTable() {
                return ImpactOrderEntryDataHolder.this.getTable();
            }

            @Override
            public String getSymbol() {
                return getQuantityEditor(ImpactOrderEntryDataHolder.this).getLabel();
            }

            @Override
            public OrderType getOrderType() {
                // Unlike the holder's own getOrderType, this returns null whenever the editor
                // rejects its value, not just when it is empty.
                OrderParamValueHolder<OrderType> value = getOrderTypeEditor(ImpactOrderEntryDataHolder.this).readValue();
                return getOrderTypeEditor(ImpactOrderEntryDataHolder.this).isValueValid(value) ? value.getValue() : null;
            }

            @Override
            public boolean isAutoSubmit() {
                // True whenever the holder is in preview mode.
                return ImpactOrderEntryDataHolder.this.isPreview();
            }

            @Override
            public boolean isActive() {
                return getHost(ImpactOrderEntryDataHolder.this).isEditable();
            }

            @Override
            public String getCurrency() {
                return getSummaryText(ImpactOrderEntryDataHolder.this);
            }

            @Override
            public ExchangeCapabilities getSelectedOrder() {
                OrderParamValueHolder<ExchangeCapabilities> value = getTifEditor(ImpactOrderEntryDataHolder.this).readValue();
                // Returns null whenever the TIF editor rejects its value.
                return getTifEditor(ImpactOrderEntryDataHolder.this).isValueValid(value) ? value.getValue() : null;
            }

            @Override
            public EditText getPriceField() {
                return (EditText) getStopPriceEditor(ImpactOrderEntryDataHolder.this).getBinder().getEditView();
            }

            @Override
            public MarketHours getMarketHours() {
                OrderParamValueHolder<MarketHours> value = getMarketHoursEditor(ImpactOrderEntryDataHolder.this).readValue();
                // Returns null whenever the market-hours editor rejects its value.
                return getMarketHoursEditor(ImpactOrderEntryDataHolder.this).isValueValid(value) ? value.getValue() : null;
            }

            @Override
            public EditText getStopField() {
                return (EditText) getQuantityEditor(ImpactOrderEntryDataHolder.this).getBinder().getEditView();
            }

            @Override
            public double getLimitPrice() {
                return PriceEditor.computePrice(getStopPriceEditor(ImpactOrderEntryDataHolder.this).readValue(), getHost(ImpactOrderEntryDataHolder.this).getRecord(), ImpactOrderEntryDataHolder.this.side(), ImpactOrderEntryDataHolder.this.getRulesResponse());
            }

            @Override
            public void setOrderType(OrderType orderType) {
                // setValueIfChanged leaves the editor alone when the value is equal, so picking
                // the current type again does not start a change.
                getOrderTypeEditor(ImpactOrderEntryDataHolder.this).setValueIfChanged(new OrderParamValueHolder<>(orderType));
            }

            @Override
            public List<MarketHours> getAllMarketHours() {
                return getMarketHoursEditor(ImpactOrderEntryDataHolder.this).getOptions();
            }

            @Override
            public List<Oe2EditorType> getEditorTypes() {
                // Editor types are listed in a fixed order: stop, limit, order type, TIF, market
                // hours, amount, quantity. The price editors need only to be in read-only state.
                // The others must also not be display-only. ACCOUNT is never added.
                List<Oe2EditorType> oe2EditorTypes = new ArrayList<>();
                if (getStopPriceEditor(ImpactOrderEntryDataHolder.this).isReadOnlyState()) {
                    oe2EditorTypes.add(Oe2EditorType.STOP_PRICE);
                }
                if (getLimitPriceEditor(ImpactOrderEntryDataHolder.this).isReadOnlyState()) {
                    oe2EditorTypes.add(Oe2EditorType.LIMIT_PRICE);
                }
                if (getOrderTypeEditor(ImpactOrderEntryDataHolder.this).isReadOnlyState() && !getOrderTypeEditor(ImpactOrderEntryDataHolder.this).isDisplayOnly()) {
                    oe2EditorTypes.add(Oe2EditorType.ORDER_TYPE);
                }
                if (getTifEditor(ImpactOrderEntryDataHolder.this).isReadOnlyState() && !getTifEditor(ImpactOrderEntryDataHolder.this).isDisplayOnly()) {
                    oe2EditorTypes.add(Oe2EditorType.TIF);
                }
                if (getMarketHoursEditor(ImpactOrderEntryDataHolder.this).isReadOnlyState() && !getMarketHoursEditor(ImpactOrderEntryDataHolder.this).isDisplayOnly()) {
                    oe2EditorTypes.add(Oe2EditorType.MARKET_HOURS);
                }
                if (getAmountEditor(ImpactOrderEntryDataHolder.this).isReadOnlyState() && !getAmountEditor(ImpactOrderEntryDataHolder.this).isDisplayOnly()) {
                    oe2EditorTypes.add(Oe2EditorType.AMOUNT);
                }
                if (getQuantityEditor(ImpactOrderEntryDataHolder.this).isReadOnlyState() && !getQuantityEditor(ImpactOrderEntryDataHolder.this).isDisplayOnly()) {
                    oe2EditorTypes.add(Oe2EditorType.QUANTITY);
                }
                return oe2EditorTypes;
            }

            @Override
            public List<OrderType> getOrderTypes() {
                return getOrderTypeEditor(ImpactOrderEntryDataHolder.this).getOptions();
            }

            @Override
            public double getStopPrice() {
                return PriceEditor.computePrice(getLimitPriceEditor(ImpactOrderEntryDataHolder.this).readValue(), getHost(ImpactOrderEntryDataHolder.this).getRecord(), ImpactOrderEntryDataHolder.this.side(), ImpactOrderEntryDataHolder.this.getRulesResponse());
            }

            @Override
            public void setSelectedOrder(ExchangeCapabilities order) {
                // As with setOrderType, re-selecting the current TIF does nothing.
                getTifEditor(ImpactOrderEntryDataHolder.this).setValueIfChanged(new OrderParamValueHolder<>(order));
            }

            @Override
            public String getAccountId() {
                final String displayName = getQuantityEditor(ImpactOrderEntryDataHolder.this).getHint();
                return BaseUtils.isNotEmpty(displayName) ? displayName : record().getQuantityUnit();
            }

            @Override
            public Record record() {
                // Takes the record from the host's record, not the snapshot fallback that
                // getRecordOrSnapshot uses.
                return getOrderHost().getRecord();
            }

            @Override
            public boolean isConfirmed() {
                return getQuantityEditor(ImpactOrderEntryDataHolder.this).canUseAmountMode();
            }

            @Override
            public EditText getNotesField() {
                return (EditText) getAmountEditor(ImpactOrderEntryDataHolder.this).getBinder().getEditView();
            }

            @Override
            public void setEnabled(boolean enable) {
                // Runs refreshEditMode, whose flag ends up in setOvernight.
                applyEditMode(ImpactOrderEntryDataHolder.this, enable);
            }

            @Override
            public void setMarketHours(MarketHours marketHours) {
                getMarketHoursEditor(ImpactOrderEntryDataHolder.this).setValueIfChanged(new OrderParamValueHolder<MarketHours>(marketHours));
            }

            @Override
            public void refresh() {
                // Refreshing the dialog only drops the active row's focus and highlight.
                clearActiveFocus();
            }

            @Override
            public String getDescription() {
                return getHost(ImpactOrderEntryDataHolder.this).getDescription();
            }

            @Override
            public TickSizeRules getComponent() {
                return getQuantityEditor(ImpactOrderEntryDataHolder.this).getRange();
            }

            @Override
            public boolean isValid() {
                return getQuantityEditor(ImpactOrderEntryDataHolder.this).isAmountOnly();
            }
        };
    }

    /**
     * Returns the currently selected account.
     */
    @Override
    public AllocationAccount getAccount() {
        // Unchecked cast. Returns null when the account editor holds nothing.
        OrderParamValueHolder<AllocationAccount> value = (OrderParamValueHolder<AllocationAccount>) accountEditor.readValue();
        return value != null ? value.getValue() : null;
    }

    public OrderRequest2 buildOrder(String conId, Long refId, String ocaId, Boolean parentOrder, String defaultAccountId) throws InvalidDataException {
        // The public entry point runs with full validation: the all-accounts entry is rejected and
        // the order type and TIF are checked.
        return buildOrderInternal(conId, refId, ocaId, parentOrder, defaultAccountId, true, true);
    }

    public OrderRequest2 buildOrderInternal(String conId, Long refId, String ocaId, Boolean parentOrder, String defaultAccountId, boolean validateParams, boolean includeFilter) throws InvalidDataException {
        // Expects non-null holders from the order type, TIF, limit and stop editors, and a
        // non-null order type.
        final OrderType orderType = orderTypeEditor.readValue().getValue();
        final ExchangeCapabilities selectedTif = tifEditor.readValue().getValue();
        // validateOrderType runs only when includeFilter is set, so buildPreviewOrder skips it.
        if (includeFilter) {
            validateOrderType(orderType, selectedTif);
        }
        Double auxPrice = null;
        final String account;
        // An explicit default account ID takes priority over the editor. Otherwise the
        // all-accounts entry throws only when validateParams is set, and a missing account sends a
        // null account code.
        if (defaultAccountId != null) {
            account = defaultAccountId;
        } else {
            final AbstractOrderEditor<?> editor = accountEditor;
            final AllocationAccount allocationAccount = editor != null
                    ? (AllocationAccount) ((OrderParamValueHolder) editor.readValue()).getValue()
                    : Control.getInstance().getAccount();
            if (AllocationAccount.isAllAccount(allocationAccount) && validateParams) {
                throw new InvalidDataException(AndroidResources.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
            account = allocationAccount != null ? allocationAccount.getAccountCode() : null;
        }
        final TimeInForce selectedExchange = selectedTif != null ? selectedTif.getExchange() : null;
        final String tifString = selectedExchange != null ? selectedExchange.getCode() : null;
        final PriceValue limitPrice = limitPriceEditor.readValue().getValue();
        final PriceValue stopPrice = stopPriceEditor.readValue().getValue();
        // Extended hours are sent only when the order type supports the outside flag and the
        // market-hours editor is in read-only state.
        final Boolean outsideRth = orderType.hasOutsideFlag() && marketHoursEditor.isReadOnlyState()
                ? marketHoursEditor.isExtendedSelected() : false;
        final Double uiQuantity = getEffectiveQuantity();
        return new OrderRequest2(account, conId, side(), uiQuantity, null,
                orderType.getToken().getCode(),
                limitPrice != null && !PriceRule.isMaxSentinel(Double.valueOf(limitPrice.getValue())) ? Double.valueOf(limitPrice.getValue()) : null,
                stopPrice != null && !PriceRule.isMaxSentinel(Double.valueOf(stopPrice.getValue())) ? Double.valueOf(stopPrice.getValue()) : auxPrice,
                null, null, null, tifString, null,
                null, refId, outsideRth, null, ocaId, null, parentOrder,
                null, null, null, null, isPreview());
    }

    @Override
    public boolean isEditable() {
        return host.isEditable();
    }

    @Override
    public boolean isWorkingOrder() {
        return isCurrentOrderActive();
    }

    public final OrderRequest2 buildPreviewOrder(String conId) {
        // Builds without validation or the type filter, and returns null if building fails.
        // Callers pass the result straight to PriceCapCalculator, so they must accept a null
        // order.
        OrderRequest2 ret = null;
        try {
            ret = buildOrderInternal(conId, null, null, Boolean.FALSE, null, false, false);
        } catch (Exception ignored) {
            // ignored
        }
        return ret;
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return getRulesResponse();
    }

    public final QuantityField getActiveControl() {
        // Uses the editor the user last worked in when the control type is AMOUNT or QUANTITY. For
        // any other control type it falls back to the primary control for the mode.
        final ControlType type = getControlType();
        if (type == ControlType.AMOUNT) {
            return amountEditor;
        } else if (type == ControlType.QUANTITY) {
            return quantityEditor;
        }
        return getPrimaryControl();
    }

    @Override
    public OrderType getOrderType() {
        OrderParamValueHolder<OrderType> value = orderTypeEditor.readValue();
        return value != null ? value.getValue() : null;
    }

    public QuantityField getPrimaryControl() {
        // The amount editor is primary only for a crypto contract in preview mode. For example, a
        // stock in preview mode still uses the quantity editor.
        return isPreview() && SecType.isCrypto(getTable()) ? amountEditor : quantityEditor;
    }

    @Override
    public Record getRecordOrSnapshot() {
        return host.getRecordOrSnapshot();
    }

    @Override
    public boolean isDirty() {
        // Dirty only outside preview mode, and only when the quantity may be edited.
        return canRequestRules() && !isPreview();
    }

    @Override
    public boolean isModifiable() {
        final OrderType value = getOrderType();
        // A missing order type counts as modifiable. Otherwise the order type token's availability
        // decides.
        return value == null || value.getToken().isAvailable();
    }

    public Double getLimitPriceValue() {
        PriceValue price = limitPriceEditor.readValue().getValue();
        // Returns Double.MAX_VALUE when the limit editor holds no price.
        return price != null ? price.getValue() : Double.MAX_VALUE;
    }

    @Override
    public void setOvernight(boolean overnight) {
        super.setOvernight(overnight);
        // Every mode switch goes through this override, so the editors' display text and input
        // types always follow the mode.
        refreshEditorModes();
    }

    public Double getEffectiveQuantity() {
        OrderParamValueHolder<Double> valueHolder = getPrimaryControl().readValue();
        // Uses 0.0 when the primary control holds nothing. The current order, when there is one,
        // can then adjust the quantity.
        Double quantity = valueHolder != null ? valueHolder.getValue().doubleValue() : 0.0;
        Order order = getCurrentOrder();
        return order != null ? order.adjustQuantity(quantity) : quantity;
    }

    @Override
    public boolean isClosePosition() {
        return closePosition;
    }

    @Override
    public boolean isCloseSide() {
        return closeSide;
    }

    @Override
    public boolean isOvernight() {
        // The flag is owned by the host, not by this holder.
        return getOrderHost().isOvernight();
    }

    @Override
    public void setEditorType(Oe2EditorType editorType) {
        Activity activity = host.getActivity();
        // Without a FragmentActivity, or while the activity is finishing, nothing opens. The
        // second case is logged.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        if (activity.isFinishing()) {
            CommonUtils2.logErrorMessage("ImpactOrderEntryDataHolder.showOrderParameterEditorDialogIfNotShown: failed activity is finishing");
            return;
        }
        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // ACCOUNT opens the account sheet instead of the editor dialog, and only when a
        // DefaultAccountManager instance is present.
        if (BaseUtils.equalObjects(editorType, Oe2EditorType.ACCOUNT)) {
            DefaultAccountManager.getInstance().ifPresent(dam -> showAccountSheet(fm, dam));
            return;
        }
        // An open dialog is switched to the requested editor instead of a second one being added
        // under the same tag.
        Fragment existing = fm.findFragmentByTag("OrderEntryEditorBottomSheetDialog");
        if (existing != null) {
            if (existing instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) existing).updateEditorType(editorType);
            }
            return;
        }
        Oe2EditorBottomSheetDialog dialog = Oe2EditorBottomSheetDialog.newInstance(new EditorInitializerData(editorType));
        // The dialog is added into the coordinator container, not shown as a separate window, and
        // the adapter is attached to it once the transaction is committed.
        fm.beginTransaction().add(R.id.coordinator, dialog, "OrderEntryEditorBottomSheetDialog").commit();
        dialog.modifiedValueListener(editorCallbacks);
    }

    /**
     * Returns null when the holder is not visible. Fields that come from the order are filled only
     * when the current order has data; otherwise the OCA fields are empty strings and the rest are
     * null.
     */
    public OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context) {
        final Order current = getCurrentOrder();
        final boolean isOrderAvailable = current != null && current.hasData();
        final OrderParamValueHolder<AllocationAccount> accountValue = (OrderParamValueHolder<AllocationAccount>) accountEditor.readValue();
        final AllocationAccount account = accountValue != null ? accountValue.getValue() : null;
        final OrderParamValueHolder<OrderType> orderType = orderTypeEditor.readValue();
        final OrderType type = orderType != null ? orderType.getValue() : null;
        final OrderParamValueHolder<ExchangeCapabilities> notes = tifEditor.readValue();
        final ExchangeCapabilities selectedNote = notes != null ? notes.getValue() : null;
        String quantity = null;
        final OrderPresets presets = getRulesInfo();
        final Boolean pm = presets != null ? presets.getPmAlgo() : null;
        boolean outsideRth = false;
        // TRANSMIT takes the quantity from the primary control and sends extended hours only in
        // read-only state. SAVE_STATE takes the editor the user last worked in and saves the
        // extended-hours choice as it is. Any other context leaves the quantity null and
        // outsideRth false.
        switch (context) {
            case TRANSMIT:
                quantity = getPrimaryControl().getValueText();
                outsideRth = marketHoursEditor.isReadOnlyState() ? marketHoursEditor.isExtendedSelected() : false;
                break;
            case SAVE_STATE:
                quantity = getActiveControl().getValueText();
                outsideRth = marketHoursEditor.isExtendedSelected();
                break;
        }
        final boolean encrypted = isPreview();
        return getVisible()
                ?
                new OrderDataParcelable()
                        .account(account != null
                                ? account.getAccountCode()
                                : null)
                        .side(Character.toString(side()))
                        .limitPrice(isLimitTypeSelected() ? limitPriceEditor.getValueText() : null)
                        .stopPrice(isStopTypeSelected() ? stopPriceEditor.getValueText() : null)
                        .orderType(OrderType.isDefault(type) ? null : type.getToken().getCode())
                        .outsideRth(Boolean.toString(outsideRth))
                        .quantity(quantity)
                        .orderReference(isOrderAvailable ? current.getOrderRef() : null)
                        .parentId(isOrderAvailable ? current.getParentOrderId() : null)
                        .timeInForce(selectedNote != null ? selectedNote.getExchange().getCode() : null)
                        .ocaGroup(isOrderAvailable ? current.getOcaGroup() : "")
                        .ocaType(isOrderAvailable ? current.getOcaType() : "")
                        .status(isOrderAvailable ? current.getStatus() : null)
                        .orderId(isOrderAvailable ? current.getOrderId() : null)
                        .permId(isOrderAvailable ? current.getPermId() : null)
                        .preview(Boolean.valueOf(encrypted))
                        .cancellable(isOrderAvailable && current.isCancellable())
                        .pmAlgo(pm != null ? pm.toString() : null)
                        .modifiable(isOrderAvailable && current.isModifiable())
                : null;
    }

    @Override
    public boolean isLimitOrderType() {
        final OrderType type = getOrderType();
        return type != null && BaseUtils.equalObjects(type.getToken(), OrderTypeToken.limitToken);
    }

    public Double getStopPriceValue() {
        PriceValue price = stopPriceEditor.readValue().getValue();
        // Returns Double.MAX_VALUE when the stop editor holds no price.
        return price != null ? price.getValue() : Double.MAX_VALUE;
    }

    @Override
    public Double getPrice() {
        final Record record = host.getRecordOrSnapshot();
        OrderRequest2 request = null;
        try {
            // Builds with full validation. When that fails, the trace is printed and the price is
            // resolved with a null request.
            request = buildOrder(null != record ? record.getConid() : null, null, null, Boolean.FALSE, null);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
        return PriceCapCalculator.resolveOrderPrice(record, request, getOrderRules());
    }

    @Override
    public OrderEntryCallbacks getOrderHost() {
        return host;
    }

    public TimeInForce getSelectedTifDetails() {
        // Returns null when the TIF editor is not valid.
        final Object tif = getEditorValue(tifEditor);
        final ExchangeCapabilities value = tif != null ? (ExchangeCapabilities) tif : null;
        return value != null ? value.getExchange() : null;
    }

    public final Object getEditorValue(AbstractOrderEditor<?> editor) {
        // Returns null when the editor is not valid; otherwise unwraps its holder.
        return editor.isValid()
                ? ((OrderParamValueHolder) editor.readValue()).getValue()
                : null;
    }

    @Override
    public Order.OrderSettings getOrderSettings() {
        return rulesSource;
    }

    public boolean hasValidTypeAndTif() {
        // Both the order type and the TIF must pass their editors' own validity checks.
        final OrderParamValueHolder<OrderType> orderTypeHolder = orderTypeEditor.readValue();
        final OrderParamValueHolder<ExchangeCapabilities> orderTif = tifEditor.readValue();
        return  orderTypeEditor.isValueValid(orderTypeHolder) &&
                tifEditor.isValueValid(orderTif);
    }

    @Override
    public boolean isStopTypeSelected() {
        final OrderParamValueHolder<OrderType> orderParamValueHolder = orderTypeEditor.readValue();
        OrderType type = orderParamValueHolder != null ? orderParamValueHolder.getValue() : null;
        return (type != null && BaseUtils.equalObjects(type.getToken(), OrderTypeToken.stopToken));
    }

    @Override
    public String orderOrigin() {
        return origin;
    }

    @Override
    public void updateEditor(boolean enable, Oe2EditorType editorType) {
        Activity activity = host.getActivity();
        // The bottom-sheet editor is enabled or disabled only under a BaseActivity; other
        // activities are ignored.
        if (activity instanceof BaseActivity) {
            Oe2EditorBottomSheetDialog.enableEditor((BaseActivity) activity, enable, editorType);
        }
    }

    @Override
    public boolean isLimitTypeSelected() {
        final OrderParamValueHolder<OrderType> typeHolder = orderTypeEditor.readValue();
        final OrderType type = typeHolder != null ? typeHolder.getValue() : null;
        return (type != null && BaseUtils.equalObjects(type.getToken(), OrderTypeToken.limitToken));
    }

    @Override
    public void beginModify() {
        super.beginModify();
        // The account editor is enabled for modification after the base holder starts it.
        accountEditor.setEnabled(true);
    }

    // Passes the current quantity to the host.
    public final void notifyQuantityChanged() {
        // Sends null when the editor or its value is missing, so the host must accept a null
        // quantity.
        final OrderParamValueHolder<Double> quantityValue = quantityEditor != null
                ? quantityEditor.readValue()
                : null;
        final Double quantity = quantityValue != null ? quantityValue.getValue() : null;
        host.onQuantityChanged(quantity);
    }

    public final void onEditorValueChanged(Object which, Object value) {
        // The central handler for every editor change, running one part per source. An order type
        // change refreshes the crypto mode, visibility, host badge and editor modes, and resets
        // the TIF to its default.
        final boolean isOrderTypeChanged = which == orderTypeEditor;
        if (isOrderTypeChanged) {
            refreshCryptoMode();
            checkVisibility();
            decorateOrderType();
            refreshEditorModes();
            tifEditor.resetToDefault();
            // Rules are requested only when rules are on and no other parameter is modified beyond
            // order type, quantity/amount and market hours. The request is posted through postNow
            // instead of running inline.
            if (this.isRulesEnabled() && !validateFields(true, true, true)) {
                postNow(() -> requestOrderRulesOnTypeChange());
            }
        }
        if (which == marketHoursEditor && value instanceof OrderParamValueHolder<?>) {
            // Only a selection that differs from the host's current overnight state acts. For
            // example, with the host off overnight, picking OVERNIGHT while another field is
            // modified and setting 200 is off shows dialog 200 with the new state. Otherwise the
            // host switches directly.
            boolean isActive = ((OrderParamValueHolder<?>) value).getValue() == MarketHours.OVERNIGHT;
            if (isOvernight() ^ isActive) {
                if (validateFields(false, false, true) && !ConfirmDialog.isSettingEnabledFor(200)) {
                    Bundle args = new Bundle();
                    args.putBoolean("atws.act.order.overnight_trading_enable_or_disable", isActive);
                    getOrderHost().getActivity().showDialog(200, args);
                } else {
                    getOrderHost().switchOvernightTrading(isActive);
                }
            }
        }
        boolean isQtyChanged = which == quantityEditor;
        boolean isLimitChanged = which == limitPriceEditor;
        // The summary depends on type, quantity and limit. The focus handler also sees amount
        // changes, because it drives the crypto sync.
        if (isOrderTypeChanged || isQtyChanged || isLimitChanged) {
            updateSummary();
        }
        if (isOrderTypeChanged || isQtyChanged || which == amountEditor || isLimitChanged) {
            onEditorFocusChanged(which);
        }
        // These refreshes run after every change, whatever its source.
        updateUi();
        host.checkButtons();
        host.requestClarification();
        tifEditor.refreshTifs();
        marketHoursEditor.reloadData();

        resetRows();

        // The host hears of parameter changes only for order type, quantity, limit or stop.
        if (isOrderTypeChanged || isQtyChanged || isLimitChanged || stopPriceEditor == which) {
            host.onOrderParamsChanged();
        }

        if (isQtyChanged) {
            notifyQuantityChanged();
        }
    }

    @Override
    public Record record() {
        return host.getRecord();
    }

    @Override
    public boolean isOrderLocked() {
        return host.isOrderLocked();
    }

    public void onRecordUpdated() {
        // Crypto contracts resync quantity and amount on each record update. Other contracts
        // recompute the summary only until amountAdjusted is set. The open dialog then refreshes
        // from the record, which requires a FragmentActivity.
        if (SecType.isCrypto(getTable())) {
            recalcOrderRules();
        } else if (!amountAdjusted.get()) {
            updateSummary();
        }
        Oe2EditorBottomSheetDialog.updateFromRecord((FragmentActivity) host.getActivity());
    }

    @Override
    public void reset(Oe2EditorType type) {
        // Tells the open bottom sheet that the given field's value changed from outside the
        // dialog.
        Oe2EditorBottomSheetDialog.valueChangedByField((FragmentActivity) host.getActivity(), type);
    }

    public void recalcOrderRules() {
        // Runs the crypto quantity/amount sync with submitted=false, so a focused opposite field
        // is left alone.
        updateEditorsForMode(false);
    }

    @Override
    public void clearOrder() {
        // Asks the open editor dialog to move to its next editor. The host's activity must be a
        // BaseActivity.
        final Fragment dialog = ((BaseActivity) host.getActivity()).getSupportFragmentManager().findFragmentByTag("OrderEntryEditorBottomSheetDialog");
        if (dialog instanceof Oe2EditorBottomSheetDialog) {
            ((Oe2EditorBottomSheetDialog) dialog).requestNextEditor();
        }
    }

    public final void updateEditorsForMode(boolean submitted) {
        if (!SecType.isCrypto(getTable())) {
            return;
        }
        // Crypto only. With no control type, or NOT_MODIFIED, preview mode lets the amount drive
        // the quantity, and otherwise the quantity drives the amount. An explicit AMOUNT or
        // QUANTITY control type picks the direction instead. Any other control type syncs nothing.
        final ControlType control = getControlType();
        if (control == null || control == ControlType.NOT_MODIFIED) {
            if (isPreview()) {
                syncOppositeEditor(amountEditor, quantityEditor, true, submitted);
            } else {
                syncOppositeEditor(quantityEditor, amountEditor, false, submitted);
            }
        } else {
            switch (control) {
                case AMOUNT:
                    syncOppositeEditor(amountEditor, quantityEditor, true, submitted);
                    break;
                case QUANTITY:
                    syncOppositeEditor(quantityEditor, amountEditor, false, submitted);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public CryptoDisplayRule getCryptoDisplayRule() {
        // Non-crypto contracts, or a missing order type, give no rule.
        return SecType.isCrypto(getTable()) && getOrderType() != null
                ? CryptoDisplayRule.getByOrderTypeAndSide(getOrderType().getToken(), side())
                : null;
    }

    @Override
    public int getBuyValue() {
        return defaultTextColor;
    }

    public void onEditorFocusChanged(Object which) {
        if (!SecType.isCrypto(getTable())) {
            return;
        }
        // The editor that fired records its own control type before syncing, so getActiveControl
        // and updateEditorsForMode later follow the user's last input. The sync passes
        // submitted=false so the opposite field is not overwritten while focused.
        if (which == quantityEditor) {
            setControlType(((QuantityField) which).getControlType());
            syncOppositeEditor(quantityEditor, amountEditor, false, false);
        } else if (which == amountEditor) {
            setControlType(((QuantityField) which).getControlType());
            syncOppositeEditor(amountEditor, quantityEditor, true, false);
        } else {
            // Any other source just resyncs. An order type change also shows both size rows again.
            recalcOrderRules();
            if (which == orderTypeEditor) {
                quantityEditor.setVisible(true);
                amountEditor.setVisible(true);
            }
        }
    }

    @Override
    public int getSellValue() {
        return secondaryTextColor;
    }

    public void updateSummary() {
        final OrderType type = getOrderType();
        String summary = null;
        // A summary is computed only when the order is not submitted, the contract is a stock or
        // crypto, the type is in the default list and the record price is usable. In every other
        // case the summary becomes null.
        if (!getSubmitted()
                && SecType.isStockOrCrypto(getTable())
                && OrderTypeToken.isInDefaultList(type != null ? type.getToken() : null)) {
            final Double recordPrice = PriceCapCalculator.parseRecordPrice(host.getRecordOrSnapshot(), getRulesResponse());
            if (!CommonUtils2.isNullOrSpecialDouble(recordPrice)) {
                final Double priceCap = PriceCapCalculator.resolveOrderPrice(getRecordOrSnapshot(), buildPreviewOrder(host.getRecord().getConid()), getRulesResponse());
                summary = OrderUtils.formatOrderValue(getRulesResponse(), priceCap, naText, isPreview(), canRequestRules(), getEffectiveQuantity(), false, true);
                // At this point the record price is already known to be usable, so the flag simply
                // records whether the price cap is usable too.
                amountAdjusted.set(!CommonUtils2.isNullOrSpecialDouble(recordPrice) && !CommonUtils2.isNullOrSpecialDouble(priceCap));
            }
        }
        summaryText = summary;
        // Crypto contracts do not get this summary. Their shown value comes from updateSummaryText
        // instead.
        if (!SecType.isCrypto(getTable())) {
            host.setOrderValue(summary);
        }
    }

    @Override
    public void setConfirmed(boolean confirmed) {
        // Switches the edit mode, then refreshes the open dialog's quantity editor.
        refreshEditMode(confirmed);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(),
                Oe2EditorType.QUANTITY);
    }

    /**
     * Notifies the host of the selected order type.
     */
    public final void decorateOrderType() {
        // Failures in the conversion or in the host callback are logged and not rethrown, so
        // setCurrentOrder and onEditorValueChanged keep going.
        try {
            final OrderParamValueHolder<OrderType> holder = orderTypeEditor.readValue();
            final OrderType orderType = orderTypeEditor.isValueValid(holder) ? holder.getValue() : null;
            Oe2OrderType oe2OrderType = orderType != null ? Oe2OrderType.Companion.fromToken(orderType) : null;
            host.onOrderTypeChanged(oe2OrderType);
        } catch (Exception e) {
            logger.err("failed to decorate order type change", e);
        }
    }

    public void setOvernightTrading(boolean enable) {
        // true selects OVERNIGHT and false selects REGULAR, so any other market-hours choice is
        // replaced.
        MarketHours hours = enable ? MarketHours.OVERNIGHT : MarketHours.REGULAR;
        marketHoursEditor.setControlValue(new OrderParamValueHolder<>(hours));
    }

    @Override
    public boolean isStopOrderType() {
        OrderType type = getOrderType();
        return type != null && BaseUtils.equalObjects(type.getToken(), OrderTypeToken.stopToken);
    }

    @Override
    public int getBuyColor() {
        return accentColorAlt;
    }

    public final boolean hasPendingEditors() {
        // True when the limit or stop editor is in read-only state but holds no valid value.
        return (limitPriceEditor.isReadOnlyState() && !limitPriceEditor.isValid())
                || (stopPriceEditor.isReadOnlyState() && !stopPriceEditor.isValid());
    }

    @Override
    public int getBuyIconRes() {
        // Buy and sell use the same slider drawable.
        return R.drawable.impact_order_entry_slider_gradient;
    }

    @Override
    public int getSellIconRes() {
        return R.drawable.impact_order_entry_slider_gradient;
    }
}
