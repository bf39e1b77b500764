/*
 * Shows and edits an order's quantity, entered either as a share count or as a cash amount
 * depending on the data holder's preview flag (dollar mode), while crypto products use
 * cash-quantity mode throughout. Order rules arrive through setOrderRules, which then sets the
 * step, currency label, field label, hint, keyboard type and pricer multiple, so all of these
 * follow each rules update. Values come in from an order via onExternalValue or from estimates via
 * onEstimateChanged, and each setValue also refreshes the estimate hint. A wheel dialog built in
 * createEditorDialog reports cash/shares switches and picked values back through m_editorListener,
 * which toggles the mode on the data holder and reinitialises that same dialog.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.ui.component.CashSharesWheelPanel;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;

import app.contract3.SecType;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import app.text.tags.FixTags;

import account.AllocationAccount;

import control.ColumnDataSource;

import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderStatusChecker;
import orders.OrderType;
import orders.OrderTypeToken;

import orders.editor2.CashSharesWheelDialog;
import orders.editor2.NumericEditorDialog;
import orders.editor2.PriceDialog;
import orders.editor2.PriceEditor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parameter item which is responsible to show and configure Quantity/Cash value.
 */
public class CashQtyParamItem extends PriceEditor {

    /**
     * Symbol text for the wheel dialog; setQtyText updates it together with any open dialog, and
     * setEditorVisible checks it with isAllowedCurrency.
     */
    public String m_qtyText;
    /**
     * Set by estimateFromRecord to whether a usable record price exists; refreshOnResume skips its
     * refresh once it is true.
     */
    public final AtomicBoolean m_hasEstimate = new AtomicBoolean(false);
    /**
     * Derived once in the constructor from the host record's security type, UNKNOWN when there is
     * no host or record; cash-quantity mode and formatting read it.
     */
    public SecType m_productType;
    /**
     * Size label of the latest order rules, set in setOrderRules and passed to formatValue.
     */
    public String m_currency;
    public String m_orderLabel;
    /**
     * Created by createEditorDialog and cleared in onClose, so setQtyText only forwards to a
     * dialog that is still open; the listener's openEditor reuses it.
     */
    public CashSharesWheelDialog m_wheelEditor;
    /**
     * Set by setBlinking and consumed by applyPendingBlink when the editor closes.
     */
    public boolean m_pendingBlink;

    /**
     * Null when the constructor's hint id is zero or Integer.MAX_VALUE.
     */
    public final TextView m_hintView;
    /**
     * Shown while the editor is hidden and hidden while it is shown, see setEditorVisible.
     */
    public final View m_container;
    /**
     * Looked up only in cash-quantity mode; it is null otherwise, which makes updateSummary do
     * nothing.
     */
    public final TextView m_summaryView;
    /**
     * onSharesSelected toggles the holder's cash/quantity mode only outside dollar mode,
     * onCashSelected only inside it; after a toggle the same dialog is reinitialised from the
     * current value.
     */
    public CashSharesWheelPanel.Listener m_editorListener = new CashSharesWheelPanel.Listener() {
        @Override
        public void onSharesSelected() {
            if (!isDollarMode()) {
                getDataHolder().toggleCashQuantity();
                openEditor();
            }
        }

        @Override
        public void onCashSelected() {
            if (isDollarMode()) {
                getDataHolder().toggleCashQuantity();
                openEditor();
            }
        }

        // Rebuilds the dialog state from the current value through applyState and passes the
        // cash/shares switch flag both in the intent and directly to reinitialize, along with the
        // symbol text and whether the product is a stock type.
        public final void openEditor() {
            Intent intent = new Intent();
            intent.putExtra("atws.activity.wheeleditor.init_info", buildInitInfo(CashQtyParamItem.this, readValue()));

            boolean initCashShares = isCashSharesSwitch(CashQtyParamItem.this);
            intent.putExtra("atws.activity.wheeleditor.qty.cash.shares.switch", initCashShares);
            getWheelEditor(CashQtyParamItem.this).reinitialize(intent, getQtyText(CashQtyParamItem.this), initCashShares, getProductType(CashQtyParamItem.this).isStockType());
        }

        // The dialog is dismissed first, then the picked value is stored on the data holder.
        @Override
        public void onValueSelected(double value) {
            getWheelEditor(CashQtyParamItem.this).dismiss();
            getDataHolder().setQuantityValue(value);
        }
    };

    /**
     * Label used by updateLabel when no non-empty price label applies.
     */
    public static final String defaultText = AndroidResources.getString(StringIds.quantityLabel);

    /**
     * Integer.MAX_VALUE is passed to the base editor as the upper bound. The hint view is looked
     * up only when hintId fails isZeroOrMaxInt, and it is shown only outside cash-quantity mode.
     */
    public CashQtyParamItem(OrderEntryDataHolder clazz, Activity activity, ArrayList<Integer> arrayList, View baseContainer, int compositeId, int labelId,
            int valueId, int detailLabelId, int detailValueId, int hintId, OrderParamBase.ValueListener listener) {
        // The content view passed up is null when the holder has no order host.
        super(clazz.getOrderHost() != null ? clazz.getOrderHost().contentView() : null, clazz, activity, arrayList, baseContainer, Integer.MAX_VALUE, compositeId, labelId,
                valueId, detailLabelId, detailValueId, listener);

        m_hintView = !CommonUtils2.isZeroOrMaxInt(hintId) ? (TextView) baseContainer.findViewById(hintId) : null;

        m_container = baseContainer.findViewById(ViewIds.quantityContainer);
        OrderEntryCallbacks host = getDataHolder() != null ? getDataHolder().getOrderHost() : null;
        m_productType = host != null && host.getRecord() != null ? SecType.fromCode(host.getRecord().getSecType()) : SecType.UNKNOWN;
        // Cash-quantity mode depends only on the product type fixed above, so the summary view
        // lookup and the hint's initial visibility are decided once per instance.
        boolean cashQtyMode = isCashQtyMode();
        m_summaryView = cashQtyMode ? (TextView) baseContainer.findViewById(ViewIds.quantitySummary) : null;
        BaseUIUtil.setVisibleAll(!cashQtyMode, m_hintView);
    }

    /**
     * Static accessors used by the anonymous listener to reach this instance's state.
     */
    public static CashSharesWheelDialog getWheelEditor(CashQtyParamItem cashQtyParamItem) {
        return cashQtyParamItem.m_wheelEditor;
    }

    public static TickSizeRules buildInitInfo(CashQtyParamItem cashQtyParamItem, Double quantity) {
        return cashQtyParamItem.applyState(quantity);
    }

    public static boolean isCashSharesSwitch(CashQtyParamItem cashQtyParamItem) {
        return cashQtyParamItem.isCashQtyInput();
    }

    public static String getQtyText(CashQtyParamItem cashQtyParamItem) {
        return cashQtyParamItem.m_qtyText;
    }

    public static SecType getProductType(CashQtyParamItem cashQtyParamItem) {
        return cashQtyParamItem.m_productType;
    }

    /**
     * True when the rules allow more than six decimal places; null rules or missing decimal places
     * count as 0. Example: 8 places gives true, 6 gives false. Such rules switch the field to
     * keyboard input and disable the wheel.
     */
    public static boolean hasHighPrecision(OrderRulesResponse orderRulesResponse) {
        return CommonUtils2.intOrDefault(orderRulesResponse != null ? orderRulesResponse.getDecimalPlaces() : null, 0) > 6;
    }

    /**
     * Takes an Order: its quantity mode, when present, is copied to the holder before the quantity
     * is set. A Double quantity is used as is; anything else is parsed from its string form, or
     * from an empty string when null. The field stays active unless it is modified and the order
     * has an id with a final status.
     */
    @Override
    public void onExternalValue(Object value) {
        Order order = (Order) value;
        Object q = order.getQuantity();

        if (order.getQuantityMode() != null) {
            getDataHolder().setQuantityMode(order.getQuantityMode());
        }

        setValue(q instanceof Double ? (Double) q : parseValue(q != null ? q.toString() : ""));
        setActive(!isModified() || order.getOrderId() == null || !OrderStatusChecker.isFinalStatus(
                order.getStatus() != null ? order.getStatus().toString() : null));

        refreshHint();
    }

    /**
     * The decimal keyboard is chosen when the side and product allow fractional quantities, when
     * isCashQtyOnly holds, or when the current value already has a fraction, so an existing
     * fractional value stays editable; otherwise digits only.
     */
    @Override
    public void configureInput(EditText textView) {
        OrderEntryDataHolder holder = getDataHolder();
        OrderEntryCallbacks host = holder != null ? holder.getOrderHost() : null;
        SecType secType = host != null && host.getRecord() != null ? SecType.fromCode(host.getRecord().getSecType()) : SecType.UNKNOWN;
        Character side = holder != null ? holder.side() : null;

        if (OrderUtils.isFractionalQuantityType(side, secType) || isCashQtyOnly() || TickSizeRules.isFractional(readValue())) {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * When account or order-type rules block quantity edits, the requested quantity is discarded,
     * the current value is reapplied and the estimate refreshed.
     */
    @Override
    public void setValueWithLimit(Double quantity) {
        OrderType orderType = getDataHolder() != null ? getDataHolder().getOrderType() : null;
        if (!canEditQty() || !canEditWithRules(orderType)) {
            quantity = (Double) getValue();
            super.setValueWithLimit(quantity);
            refreshEstimate();
        } else {
            super.setValueWithLimit(quantity);
        }
    }

    @Override
    public int getPriority() {
        return FixTags.QUANTITY.getId();
    }

    /**
     * Sets the step first, then either stores the given quantity or converts the current value.
     * Shares: value divided by the multiplier (1 when missing), floored unless isSharesOnly, then
     * snapped to the step. Cash: value times the multiplier, snapped to a step equal to the price
     * precision. Snapping happens only when the result exceeds the step and never goes below one
     * step; e.g. 250 with step 100 gives round(2.5)*100 = 300. In cash-quantity mode shares skip
     * snapping and are rounded HALF_DOWN to the rules' decimal places.
     */
    public void applyQuantity(boolean isDollar, Double quantity) {
        updateIncrement();

        if (quantity != null) {
            setValue(quantity);
            refreshInputType();
            return;
        }

        Double q = readValue();
        // A null or special current value leaves the field unchanged.
        if (CommonUtils2.isNullOrSpecialDouble(q)) {
            return;
        }

        OrderEntryDataHolder holder = getDataHolder();
        Double multiplier = holder != null ? holder.getMultiplier() : null;

        if (CommonUtils2.isNullOrSpecialDouble(multiplier)) {
            multiplier = 1.0;
        }

        OrderRulesResponse rulesResponse = getOrderRules();
        Double step = null;
        double res = 0;

        if (!isDollar) {
            res = isSharesOnly() ? q / multiplier : Math.floor(q / multiplier);
            step = getStep();
        } else {
            res = q * multiplier;
            Integer pricePrecision = rulesResponse != null ? rulesResponse.getPricePrecision() : null;
            step = pricePrecision != null ? Double.valueOf(pricePrecision.intValue()) : null;
        }

        if ((!isCashQtyMode() || isDollar) && step != null && res > step) {
            res = Math.max(Math.round(res / step) * step, step);
        }

        // Example: 0.123456 with 4 decimal places becomes 0.1235; any other case is rounded to a
        // whole number, so 12.6 becomes 13.
        setValue(Double.valueOf(isCashQtyMode() && !isDollar && rulesResponse != null ? BigDecimal.valueOf(res)
                .setScale(CommonUtils2.intOrDefault(rulesResponse.getDecimalPlaces(), 0), RoundingMode.HALF_DOWN).doubleValue() : Math.round(res)));

        refreshInputType();
    }

    /**
     * Acts only in cash-quantity mode with a holder; the label update also refreshes the summary.
     */
    public void refreshHint() {
        OrderEntryDataHolder holder = getDataHolder();

        if (!isCashQtyMode() || holder == null) {
            return;
        }

        updateLabel(getOrderRules());
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType2;
    }

    /**
     * True when cash entry can be offered as a switch, in dollar mode or when cash quantity is
     * allowed, but false for crypto products, which use cash-quantity mode instead.
     */
    public final boolean isCashQtyInput() {
        return (isDollarMode() || isCashQtyAvailable()) && !isCashQtyMode();
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    /**
     * The quantity container is hidden while the editor shows. On hiding, high-precision rules
     * switch to keyboard input, and the wheel is disabled unless the symbol text is an allowed
     * currency or cash input is offered.
     */
    @Override
    public void setEditorVisible(boolean visible) {
        super.setEditorVisible(visible);

        if (m_container != null) {
            m_container.setVisibility(visible ? View.GONE : View.VISIBLE);
            if (visible) {
                return;
            }

            if (hasHighPrecision(getOrderRules())) {
                setKeyboardMode(true);

                if (!(OrderUtils.isAllowedCurrency(m_qtyText) || isCashQtyInput())) {
                    setWheelDisabled(true);
                }
            }
        }
    }

    /**
     * Null formats as empty text. The value is formatted as focused when the editor has focus or
     * in cash-quantity mode; an UnknownFormatConversionException from formatting falls back to the
     * plain Double text.
     */
    @Override
    public String formatValue(Double d) {
        if (d == null) {
            return "";
        }

        try {
            boolean focus = false;
            EditText editor = getEditText();
            if ((editor != null && editor.hasFocus()) || isCashQtyMode()) {
                focus = true;
            }

            OrderRulesResponse orderRulesResponse = getOrderRules();

            return OrderRulesResponse.formatAmount(d, focus, m_currency, m_productType,
                    orderRulesResponse != null ? orderRulesResponse.getAmountLabel() : "",
                    isDollarMode(), getDataHolder().side(), false,
                    orderRulesResponse != null ? orderRulesResponse.getSizeFormat() : null);

        } catch (UnknownFormatConversionException e) {
            return d.toString();
        }
    }

    /**
     * After the base update, validity is recomputed for the new value.
     */
    @Override
    public void onEditorUpdated() {
        super.onEditorUpdated();
        updateBlinkState();
    }

    /**
     * Delegates to the order utilities with the holder's order type, account, record-or-snapshot
     * security type and the current rules; without a holder those inputs are null.
     */
    public boolean isCashQtyAvailable() {
        OrderEntryDataHolder holder = getDataHolder();
        OrderType orderType = holder != null ? holder.getOrderType() : null;
        AllocationAccount allocationAccount = holder != null ? holder.getAccount() : null;
        ColumnDataSource record = holder != null ? holder.getOrderHost().getRecordOrSnapshot() : null;
        SecType product = record != null ? SecType.fromCode(record.getSecType()) : null;

        return OrderUtils.isCashQuantityModeAllowed(orderType, getOrderRules(), allocationAccount, product);
    }

    /**
     * Cash-quantity mode means a crypto product type; it is independent of the holder's dollar
     * mode.
     */
    public boolean isCashQtyMode() {
        return SecType.isCrypto(m_productType);
    }

    /**
     * The base check must pass; then, with rules present, each rule check (editability for the
     * order type, rounding, cash amount for the account, options accounts with price for the algo
     * strategy) must report false. Without rules only the base check counts.
     */
    public final boolean isQuantityValid() {
        Double q = readValue();
        boolean isValid = super.isValueValid(q);
        OrderRulesResponse orderRules = getOrderRules();

        if (isValid && orderRules != null) {
            OrderEntryDataHolder holder = getDataHolder();
            OrderType orderType = holder != null ? holder.getOrderType() : null;
            AllocationAccount account = holder != null ? holder.getAccount() : null;
            String algoStrategyKey = holder != null ? holder.getIbAlgoStrategy() : null;

            return !orderRules.isEditableFor(orderType, q) && !orderRules.isRoundingNeeded(q) &&
                    !orderRules.isCashAmountAllowed(account, q, m_productType) &&
                    !orderRules.hasOptAccountsAndPrice(algoStrategyKey, q);
        } else {
            return isValid;
        }
    }

    @Override
    public int getInputResId() {
        return ViewIds.quantityEditor;
    }

    /**
     * Reads a price from the record or snapshot with the host's rules; m_hasEstimate records
     * whether that price is usable, meaning not null or special.
     */
    public final Double estimateFromRecord() {
        OrderEntryDataHolder holder = getDataHolder();
        OrderEntryCallbacks host = holder != null ? holder.getOrderHost() : null;
        Double estimate = PriceCapCalculator.parseRecordPrice(host != null ? host.getRecordOrSnapshot() : null,
                host != null ? host.getOrderRules() : null);

        m_hasEstimate.set(!CommonUtils2.isNullOrSpecialDouble(estimate));

        return estimate;
    }

    /**
     * Dollar mode is the holder's preview flag; without a holder it is false.
     */
    public boolean isDollarMode() {
        BaseOrderEntryDataHolder holder = getDataHolder();
        return holder != null && holder.isPreview();
    }

    /**
     * Outside dollar mode only a holder is needed; in dollar mode the account must also be null,
     * the all-accounts entry or inactive.
     */
    public final boolean canEditQty() {
        OrderEntryDataHolder holder = getDataHolder();
        AllocationAccount account = holder != null ? holder.getAccount() : null;
        return holder != null && (!isDollarMode() || (AllocationAccount.isNullOrAllAccount(account) || account.isInactive()));
    }

    /**
     * In dollar mode only the default order type or one with cash quantity allows edits.
     */
    public boolean canEditWithRules(OrderType type) {
        return getDataHolder() != null && (!isDollarMode() || (OrderType.isDefault(type) || type.hasCashQuantity()));
    }

    /**
     * Ignores invalid quantities and skips the update while the quantity field has focus, so typed
     * input is kept. The estimate is rounded by the rules and multiplier with the dollar flag set
     * to the inverse of the preview flag, and applied only if the rounded value is still valid.
     */
    public void onEstimateChanged(Double quantity) {
        OrderEntryDataHolder holder = getDataHolder();
        if (holder == null || !isValueValid(quantity)) {
            return;
        }

        if (holder.isQuantityFocused()) {
            CommonUtils2.logMessage("OrderParamItemQty.onEstimateQuantityChanged: editor has focus, don't refresh estimate");
            return;
        }

        boolean dollar = !holder.isPreview();
        double r = OrderUtils.roundQuantity(getOrderRules(), holder.getMultiplier(), dollar, quantity);

        if (isValueValid(Double.valueOf(r))) {
            setValue(Double.valueOf(r));
            setVisible(true);
            onUnbind();
        }
    }

    public void refresh() {
        refreshHint();
    }

    public String getQtyValue() {
        return m_qtyText;
    }

    /**
     * Null without holder or rules; dollar mode gives the rules' amount label, otherwise the
     * record's quantity unit.
     */
    public final String getPreviewText() {
        OrderEntryDataHolder holder = getDataHolder();
        OrderRulesResponse rules = getOrderRules();

        if (holder == null || rules == null) {
            return null;
        }

        boolean isDollar = isDollarMode();
        ColumnDataSource record = holder.getOrderHost().getRecordOrSnapshot();
        return isDollar ? rules.getAmountLabel() : (record != null ? record.getQuantityUnit() : null);
    }

    /**
     * The hint is hidden for a missing holder, a read-only account, cash-quantity mode, a table
     * that is not stock or crypto, a missing estimate price or a non-default order type token;
     * otherwise it shows the holder's estimate text. estimateFromRecord, and with it
     * m_hasEstimate, is evaluated only when the checks before it pass.
     */
    public void updateHintView() {
        OrderEntryDataHolder holder = getDataHolder();

        if (holder == null || holder.isReadOnlyAccount()) {
            BaseUIUtil.setVisibleAll(false, m_hintView);
            return;
        }

        if (isCashQtyMode() || !SecType.isStockOrCrypto(holder.getTable()) || CommonUtils2.isNullOrSpecialDouble(estimateFromRecord())
                || !OrderTypeToken.isInDefaultList(holder.getTypeToken())) {
            BaseUIUtil.setVisibleAll(false, m_hintView);
            return;
        }

        m_hintView.setVisibility(View.VISIBLE);
        m_hintView.setText(holder.buildEstimateText(getOrderRules(), true, true));
    }

    /** Asks for the blink hint; it is attached when the field is next shown. */
    public void setBlinking(boolean blinking) {
        m_pendingBlink = blinking;
    }

    /**
     * The view is attached to the dialogs' root view and the flag cleared, so each request shows
     * the blink at most once.
     */
    public final void applyPendingBlink() {

        if (m_pendingBlink) {
            attachView(activity, getDialogs().getRootView());
            m_pendingBlink = false;
        }
    }

    /**
     * Outside cash-quantity mode the rules' price label is used and kept in m_orderLabel. In
     * cash-quantity mode a buy ('B') market order gets the market buy amount label and other cases
     * the default.
     */
    public void updateLabel(OrderRulesResponse rules) {
        String label = defaultText;
        if (!isCashQtyMode()) {
            m_orderLabel = rules != null ? rules.getPriceLabel() : null;
            // A price label that is not empty is kept; an empty one is replaced by the default text.
            label = CommonUtils2.isNotEmpty(m_orderLabel) ? m_orderLabel : label;
        } else if ('B' == getDataHolder().side() && getDataHolder().getTypeToken() == OrderTypeToken.marketToken) {
            label = AndroidResources.getString(StringIds.marketBuyAmountLabel);
        }

        getViewListener().setText(label);

        updateSummary();
    }

    /**
     * The field starts read-only.
     */
    @Override
    public void onCreate() {
        setReadOnly(true);
    }

    public void updateSummary() {
        if (m_summaryView != null) {
            String previewText = getPreviewText();
            m_summaryView.setText(CommonUtils2.nullToEmpty(previewText));
            // The summary is made visible only when the preview text is not empty.
            BaseUIUtil.setVisibleAll(CommonUtils2.isNotEmpty(previewText), m_summaryView);
        }
    }

    /**
     * Each value change also refreshes the estimate hint.
     */
    @Override
    public void setValue(Double value) {
        super.setValue(value);
        updateHintView();
    }

    public final void refreshInputType() {
        EditText editText = getEditText();
        if (editText != null) {
            configureInput(editText);
        }
    }

    /**
     * Clears the dialog reference first, so setQtyText stops forwarding to it, then shows any
     * pending blink and notifies the holder.
     */
    @Override
    public void onClose() {
        m_wheelEditor = null;
        applyPendingBlink();
        getDataHolder().onEditorClosed();
    }

    /**
     * Step is the price precision in dollar mode and the size increment otherwise, 100 when that
     * value is null or special; e.g. a missing size increment in shares mode gives step 100.
     * Nothing changes without rules.
     */
    public final void updateIncrement() {
        OrderRulesResponse rulesResponse = getOrderRules();

        if (rulesResponse != null) {
            boolean isDollarMode = getDataHolder() != null && isDollarMode();
            Integer quantityIncrement = isDollarMode ? rulesResponse.getPricePrecision() : rulesResponse.getSizeIncrement();

            if (CommonUtils2.isNullOrSpecialInt(quantityIncrement)) {
                quantityIncrement = 100;
            }

            CommonUtils2.logMessage(String.format("OrderParamItemQty.setupIncrement: %s-> increment=%s",
                    isDollarMode ? "Dollar QTY " : "Shares QTY", quantityIncrement));

            setStep(quantityIncrement.doubleValue());
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        getDataHolder().onEditorShown();
    }

    /**
     * Valid only with a holder, cash quantity available when in dollar mode, and a quantity
     * passing isQuantityValid.
     */
    public final void updateBlinkState() {
        setValidity((getDataHolder() != null && (!isDollarMode() || isCashQtyAvailable())) && isQuantityValid());
    }

    /**
     * orderRules is dereferenced for its size label and required multiple, so it must not be null;
     * refreshRules checks this before calling. The step is set before the label, hint and keyboard
     * refresh, and the holder is notified before the pricer's multiple is set.
     */
    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        super.setOrderRules(orderRules);

        updateIncrement();
        m_currency = orderRules.getSizeLabel();

        updateLabel(orderRules);
        updateHintView();

        refreshInputType();

        getDataHolder().onRulesUpdated();
        getPricer().setMultiple(orderRules.getRequiredMultiple());
        refreshHint();
    }

    /** Re-applies the current order rules, as the order type they depend on may have changed. */
    public void refreshRules() {
        OrderRulesResponse rules = getOrderRules();
        if (rules != null) {
            setOrderRules(rules);
        }
    }

    /**
     * True when isSharesOnly holds outside dollar mode.
     */
    public boolean isCashQtyOnly() {
        return isSharesOnly() && !isDollarMode();
    }

    public boolean isSharesOnly() {
        OrderEntryDataHolder holder = getDataHolder();
        OrderType orderType = holder != null ? holder.getOrderType() : null;
        AllocationAccount allocationAccount = holder != null ? holder.getAccount() : null;
        return OrderUtils.isQuantityEditable(getOrderRules(), allocationAccount, orderType, m_productType);
    }

    /**
     * Each attach also marks the cash-quantity blink intro as shown for the session.
     */
    @Override
    public void attachView(Activity activity, View view) {
        super.attachView(activity, view);
        AppPlatformHolder.getSessionController().getIntroState().markIntroShown("CASH_QTY_BLINK");
    }

    /**
     * Validity and hint are refreshed only while no estimate price has been found.
     */
    public void refreshOnResume() {
        if (!m_hasEstimate.get()) {
            updateBlinkState();
            updateHintView();
        }
    }

    /**
     * An open dialog's symbol is updated before the text is stored and state refreshed.
     */
    public void setQtyText(String text) {
        CashSharesWheelDialog wheelEditor = m_wheelEditor;
        if (wheelEditor != null) {
            wheelEditor.setSymbol(text, m_productType.isStockType());
        }

        m_qtyText = text;
        refreshState();
    }

    /**
     * Reapplies the current value, then the keyboard type and validity.
     */
    public void refreshEstimate() {
        applyValue((Double) readValue());
        refreshInputType();
        updateBlinkState();
    }

    /**
     * Null without rules or holder. The error message is built from the current value and its
     * formatted text before refreshEstimate reapplies that value.
     */
    public String buildDisplayText() {
        OrderRulesResponse rulesResponse = getOrderRules();
        OrderEntryDataHolder holder = getDataHolder();

        if (rulesResponse == null || holder == null) {
            return null;
        }

        Double q = readValue();
        String message = OrderUtils.getQuantityErrorMessage(q, formatValue(q), holder.getAccount(),
                holder.getOrderType(), rulesResponse, isDollarMode(), holder.findAlgoStrategy(), m_productType);

        refreshEstimate();

        return message;
    }

    /**
     * False in dollar mode. For shares it is true when the maximum, the rules' required multiple,
     * is missing or below the step; e.g. maximum 1 with step 100 gives true, maximum 100 with step
     * 1 gives false.
     */
    @Override
    public boolean usesLegacyRounding() {
        if (isDollarMode()) {
            return false;
        } else {
            Integer maxSize = getMaxQuantity();
            double minSize = getStep() != null ? getStep().doubleValue() : 0.0;
            return CommonUtils2.isNullOrSpecialInt(maxSize) || maxSize.doubleValue() < minSize;
        }
    }

    /**
     * The cash/shares switch flag goes into the intent before the dialog is built from it.
     * Existing orders in dollar mode show an empty symbol, and high-precision rules disable the
     * wheel.
     */
    @Override
    public NumericEditorDialog createEditorDialog(Activity activity, Intent intent, PriceDialog.ResultListener listener, ViewGroup parent, View view) {

        BaseOrderEntryDataHolder holder = getDataHolder();
        boolean dollarMode = isDollarMode();
        boolean cashSharesSwitch = isCashQtyInput();
        intent.putExtra("atws.activity.wheeleditor.qty.cash.shares.switch", cashSharesSwitch);

        OrderRulesResponse orderRulesResponse = getOrderRules();
        String amountLabel = orderRulesResponse != null ? orderRulesResponse.getAmountLabel() : null;

        boolean isNew = holder != null && holder.isNewOrder();
        m_wheelEditor = new CashSharesWheelDialog(activity, intent, listener, parent, view, m_editorListener, amountLabel, cashSharesSwitch, dollarMode, isNew);

        String showKey = !isNew && dollarMode ? "" : m_qtyText;
        m_wheelEditor.setSymbol(showKey, m_productType.isStockType());
        m_wheelEditor.setEnabledState(!hasHighPrecision(getOrderRules()));

        return m_wheelEditor;
    }

    /**
     * The rules' decimal places, defaulting to 0, apply only when isCashQtyOnly holds; otherwise
     * there are no decimals.
     */
    @Override
    public int getPrecision() {
        if (!isCashQtyOnly()) {
            return 0;
        }

        OrderRulesResponse rules = getOrderRules();
        return CommonUtils2.intOrDefault(rules != null ? rules.getDecimalPlaces() : null, 0);
    }

    @Override
    public Double parseValue(String valueStr) {
        if (CommonUtils2.equalStrings(valueStr, " ")) {
            return super.parseValue(valueStr);
        }

        return super.parseValue(valueStr);
    }

    /**
     * Null gives empty text; otherwise the value is formatted with the rules' size format and
     * wrapped for bidirectional text.
     */
    @Override
    public String formatValueText(Double value) {
        if (value == null) {
            return "";
        }

        OrderRulesResponse orderRulesResponse = getOrderRules();
        DecimalFormat sizeFormat = orderRulesResponse != null ? orderRulesResponse.getSizeFormat() : null;

        return BaseUIUtil.applyBidi(OrderRulesResponse.formatValue(value, m_productType, getDataHolder().side(), sizeFormat)).toString();
    }

    /**
     * The upper bound is the rules' required multiple, null without rules.
     */
    @Override
    public Integer getMaxQuantity() {
        OrderRulesResponse orderRules = getOrderRules();
        return orderRules != null ? orderRules.getRequiredMultiple() : null;
    }

    @Override
    public boolean isRounded() {
        return false;
    }

    @Override
    public boolean allowsExtendedRange() {
        return false;
    }

}
