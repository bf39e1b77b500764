/*
 * Provides the order-entry field for the algo price. It reads the price from an order and parses
 * text, keeping text that does not parse in the editor as invalid. It builds a default from the
 * stop and aux prices and locks editing for trailing orders. In algo market mode it swaps the
 * price editor for a warning row and shows fixed market text in place of a number. For crypto
 * contracts it also shows an amount label taken from the order rules. Each setValue, setEnabled
 * and refreshMode ends in updateState, so the editor and the warning always follow the current
 * mode.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.contract3.SecType;

import control.PriceValue;

import app.ids.AttrIds;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.util.ArrayList;

import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import app.resources.AndroidResources;


import app.text.tags.FixTags;

import utils.CommonUtils2;

/**
 * An algo price field whose binder is a WarningView, so it can show the market warning in place of
 * the editor.
 */
public class AlgoPriceField extends BasePriceField {
    /**
     * Resolved once, when the class is loaded, and reused by every applyLabel call.
     */
    public final static String ALGO_LABEL = AndroidResources.getString(StringIds.algo_label);
    /**
     * Taken from getBinder() and cast; the cast holds because createBinder returns a WarningView.
     */
    public final WarningView warningRow;
    /**
     * Null unless the field is of the algo order type and the record's security type is crypto;
     * setOrderRules checks for null before writing to it.
     */
    public final TextView responseText;

    /**
     * Passes no price choices (null) and binds the field to the algo price container, label,
     * editor, error, description, alert icon and attention views.
     */
    public AlgoPriceField(OrderEntryCallbacks controller, OrderParamBase.ValueListener valueListener, OrderEntryDataHolder dataHolder) {
        this(dataHolder,
                controller,
                null ,
                controller.findViewById(ViewIds.algo_price_container),
                ViewIds.algo_price_label, ViewIds.algo_price_editor,
                valueListener,
                ViewIds.algo_price_error,
                ViewIds.algo_price_description,
                ViewIds.algo_price_alert_icon,
                ViewIds.algo_price_attention);
    }

    @Override public OrderFieldsPanel<Double> createBinder(OrderFieldsBuilder<Double> orderFieldsBuilder) {
        return new WarningView(this, orderFieldsBuilder);
    }

    @Override
    public int getRowId() {
        return ViewIds.algo_price_row;
    }

    /**
     * The raw value is always stored first; only a String value goes on to text handling.
     */
    @Override
    public void onExternalValue(Object rawValue) {
        Object value = extractValue((Order) rawValue);
        setNumericValue(value);
        if (!(value instanceof String)) {
            return;
        }

        // Text that parses replaces the value; otherwise the text stays visible and the field is
        // flagged invalid instead of the input being lost.
        try {
            setValueText((String) value);
        } catch (NumberFormatException e) {
            setInvalidText((String) value);
        }
    }

    public Object extractValue(Order order) {
        return order.algoPrice();
    }

    /** A price given as text becomes the value; text that gives no price throws NumberFormatException. */
    public void setValueText(String text) {
        // "abc" parses to null and trims to a non-empty string, so it throws; "  " trims to empty,
        // so null is stored, which isNullAllowed permits.
        Double price = parseValue(text);
        if (price == null && !CommonUtils2.isEmpty(trimValue(text))) {
            throw new NumberFormatException(text);
        }
        setValue(price);
    }

    /** Text that gives no price stays in the editor as it came, and the field shows as invalid. */
    public void setInvalidText(String text) {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setText(text);
        }
        setValidity(false);
    }

    @Override
    public Double computeDefaultPrice() {
        // attempt to generate price as a combination of stop and aux
        OrderEntryDataHolder dataHolder = getDataHolder();
        Double stopPrice = dataHolder.getStopPrice();
        Double auxPrice = dataHolder.getAuxPrice();
        // Both prices must be real numbers (not null or special doubles); they are combined
        // according to the order side. Otherwise the base class default is used.
        if (!CommonUtils2.isNullOrSpecialDouble(stopPrice) && !CommonUtils2.isNullOrSpecialDouble(auxPrice)) {
            return PriceValue.addOrSubtract(dataHolder.side(), stopPrice, auxPrice);
        }

        return super.computeDefaultPrice();
    }

    /**
     * After the base setup, this applies the themed hint color and the label, then captures the
     * binder and the optional amount label.
     */
    public AlgoPriceField(OrderEntryDataHolder orderEntryDataHolder,
                          OrderEntryCallbacks controller,
                          ArrayList<Double> choices,
                          View container,
                          int labelResId,
                          int editorResId,
                          OrderParamBase.ValueListener valueListener,
                          int errorResId,
                          int descriptionResId,
                          int alertIconId,
                          int attentionResId) {
        super(orderEntryDataHolder, controller, choices, container, labelResId, editorResId, valueListener, errorResId, descriptionResId, alertIconId, attentionResId);

        getEditText().setHintTextColor(BaseUIUtil.getThemeColor(controller.getActivity(), AttrIds.hint_text_color));
        applyLabel();
        warningRow = (WarningView) getBinder();
        boolean isCryptoSecType = SecType.isCrypto(SecType.fromCode(controller.getRecord().getSecType()));
        // The amount label is looked up only when both conditions hold; otherwise it stays null.
        responseText = isAlgoOrderType() && isCryptoSecType ? (TextView) controller.findViewById(ViewIds.algo_amount_label) : null;
    }

    @Override
    public int getTextColorRes() {
        return AndroidResources.getDimensionPixels(ResourceIds.algo_price_dimen);
    }

    @Override
    public int getPriority() {
        // Priority comes from the FIX tag id of the algo price.
        return FixTags.ALGO_PRICE.getId();
    }
    @Override
    public IndexedValue getDefaultType() {
        // isAlgoOrderType compares against this value, so it is true for this class unless a
        // subclass overrides getDefaultType.
        return BaseOrderEntryDataHolder.algoOrderType;
    }
    @Override
    public boolean hasValidOrderType() {
        // A missing data holder means the order type cannot be valid.
        OrderEntryDataHolder dataHolder = getDataHolder();
        if (dataHolder == null) {
            return false;
        }
        if (!isAlgoOrderType()) {
            return false;
        } else if (dataHolder.isNewOrder()) {
            // For a new order, the order rules must be loaded and must list a market order type.
            OrderRulesResponse orderRulesResponse = getOrderRules();
            return orderRulesResponse != null && orderRulesResponse.parseOrderTypes(true).findByToken(OrderTypeToken.marketToken) != null;
        } else {
            // For an existing order, the filter built from the contract and security type must
            // accept a market order type.
            return OrderEntryDataHolder.makeOrderTypeFilter(dataHolder.getContract(), SecType.fromCode(dataHolder.getOrderHost().getRecord().getSecType()))
                    .accept(new OrderType(OrderTypeToken.marketToken.getCode()));
        }
    }

    public void applyLabel() {
        getViewListener().setText(ALGO_LABEL);
    }

    /**
     * The current value is run back through applyValue so its display matches the current mode,
     * for example the market text.
     */
    public void reapplyValue() {
        Double newPrice = getValue();
        applyValue(newPrice);
    }

    /**
     * Re-applies the value and the editor state after the order type drop-down mode changed.
     */
    public void refreshMode() {
        reapplyValue();
        updateState();
    }

    /**
     * In algo market mode the fixed market text is shown whatever the price is, including null.
     */
    @Override public String formatValue(Double price) {
        if (isAlgoMarketOrder()) {
            return AndroidResources.getString(StringIds.algo_market_text);
        } else {
            return super.formatValue(price);
        }
    }

    /**
     * In algo market mode any value, null included, is valid, because no price is entered.
     */
    @Override
    public boolean isValueValid(Double value) {
        if(!isAlgoMarketOrder()) {
            return super.isValueValid(value);
        } else {
            return true;
        }
    }

    public final boolean isAlgoOrderType() {
        return getDefaultType() == BaseOrderEntryDataHolder.algoOrderType;
    }

    @Override public void refreshFromHolder() {
        Double price = getDataHolder().getAlgoPrice();
        setValue(price);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateState();
    }

    /**
     * Algo market mode needs the algo order type and a drop-down mode that reports algo market.
     */
    public boolean isAlgoMarketOrder() {
        if (!isAlgoOrderType()) {
            return false;
        }
        return getDataHolder().getDropDownMode().isAlgoMarket();
    }

    @Override
    public boolean isNullAllowed() {
        return true;
    }

    /**
     * Every value change refreshes the editor and warning visibility.
     */
    @Override
    public void setValue(Double newPrice) {
        super.setValue(newPrice);
        updateState();
    }

    /**
     * Does nothing for fields that are not of the algo order type.
     */
    public final void updateState() {
        getDataHolder();
        if (!isAlgoOrderType()) {
            return;
        }

        boolean isAlgoMarket = isAlgoMarketOrder();
        boolean displayOnly = isDisplayOnly();
        // Editor and warning are mutually exclusive: the warning shows only when the field is
        // display-only and in algo market mode.
        BaseUIUtil.setVisible(getEditText(), displayOnly && !isAlgoMarket);
        // The field is marked active under the same condition that makes the editor visible.
        setActive(!isAlgoMarket && displayOnly);
        warningRow.setWarningVisible(displayOnly && isAlgoMarket);
    }

    @Override
    public void applyEditValue(String text) {
        // The market text that the editor shows in market mode is ignored, compared
        // case-insensitively, so it is never parsed as a price.
        if (isAlgoMarketOrder() && CommonUtils2.equalsIgnoreCaseNullable(AndroidResources.getString(StringIds.algo_market_text), text)) {
            return;
        }
        super.applyEditValue(text);
    }

    // editor controller that shows the warning when the algo market option is chosen
    public class WarningView extends AbstractOrderEntryField<Double>.ValueFieldController<Double> {
        public final TextView warningText;

        public WarningView(AbstractOrderEntryField<Double> field, OrderFieldsBuilder<Double> builder) {
            super(field, builder);
            warningText = (TextView) getRoot().findViewById(ViewIds.warning_text);
            if (warningText != null) {
                warningText.setText(AndroidResources.getString(StringIds.algo_market_text));
            }
        }

        public void setWarningVisible(boolean visible) {
            if (warningText != null) {
                BaseUIUtil.setVisible(warningText, visible);
            }
        }
    }

    /**
     * Holding is locked exactly when the order is trailing; isEditable returns the opposite.
     */
    @Override
    public boolean isHoldingLocked() {
        OrderEntryDataHolder orderEntryDataHolder = getDataHolder();
        // always lock for editing trailing orders
        return orderEntryDataHolder.isTrailingOrder();
    }

    @Override
    public boolean isEditable() {
        OrderEntryDataHolder orderEntryDataHolder = getDataHolder();
        return !orderEntryDataHolder.isTrailingOrder();
    }

    @Override
    public boolean canEditAlgo() {
        OrderEntryDataHolder orderEntryDataHolder = getDataHolder();
        // All four must hold: simplified mode is off, mid-price is among the order types, the
        // order is a cash-quantity type, and the order is new.
        return !orderEntryDataHolder.isSimplifiedModeActive() &&
                orderEntryDataHolder.getOrderTypeChoices().contains(new OrderType(OrderTypeToken.midPriceToken.getCode())) &&
                orderEntryDataHolder.isCashQtyOrderType() &&
                orderEntryDataHolder.isNewOrder();
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRulesResponse) {
        super.setOrderRules(orderRulesResponse);

        // The label shows the rules' amount label; a null or empty label sets empty text and hides
        // the view.
        if (responseText != null) {
            String amountLabel = orderRulesResponse.getAmountLabel();
            responseText.setText(CommonUtils2.nullToEmpty(amountLabel));
            BaseUIUtil.setVisibleAll(CommonUtils2.isNotEmpty(amountLabel), responseText);
        }
    }
}
