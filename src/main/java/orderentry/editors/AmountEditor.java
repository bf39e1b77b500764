/*
 * Amount field for crypto orders: a QuantityField variant that shows no decimal digits, formats in
 * the AMOUNT display mode and labels itself with the AMOUNT string. onCreate decides visibility
 * once, from the security type and the crypto display rule, and both reports it to the editor
 * state and applies it to the panel.
 */
package orderentry.editors;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import orders.editor.OrderEditorState;

import app.resources.AndroidResources;

import app.contract3.SecType;

import java.util.UnknownFormatConversionException;

import orders.OrderRulesResponse;

public class AmountEditor extends QuantityField {

    public AmountEditor(OrderEditorState context, OrderFieldsBuilder<OrderParamValueHolder<Double>> builder) {
        super(context, builder);
    }

    @Override
    public OrderFieldsPanel<OrderParamValueHolder<Double>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<Double>> builder) {
        return new DoubleOrderParamEditor(Oe2EditorType.AMOUNT, this, builder);
    }

    @Override
    public int getDigits() {
        return 0;
    }

    @Override
    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.AMOUNT;
    }

    @Override
    public int getFocusId() {
        return R.id.hidden_focus_requester_amount;
    }

    @Override
    public boolean isAmountOnly() {
        return false;
    }

    /**
     * Null shows as empty text. Other values are formatted for the side and security type with the
     * rules' amount label; if formatting throws UnknownFormatConversionException, the plain Double
     * string, such as "12.5", is shown instead.
     */
    @Override
    public String formatValue(final Double value, boolean forEditor) {
        try {
            if (value == null) {
                return "";
            }
            else {
                final OrderEditorState context = getContext();
                return OrderRulesResponse.formatQuantity(value,
                        forEditor,
                        context.getTable(),
                        context.side(),
                        OrderRulesResponse.QuantityDisplayMode.AMOUNT,
                        "",
                        getOrderRules().getAmountLabel());
            }
        }
        catch (UnknownFormatConversionException e) {
            return value.toString();
        }
    }

    /**
     * Visible only for crypto security types whose amount state is not hidden; a non-crypto table
     * hides the field whatever the rule says.
     */
    @Override
    public void onCreate() {
        boolean isCrypto = SecType.isCrypto(getContext().getTable());
        boolean visible = isCrypto && !CryptoDisplayRule.isHidden(getAmountState());

        getContext().updateEditor(visible, getBinder().getEditorType());
        getBinder().setRootVisible(visible);
    }

    /**
     * The label is always the AMOUNT string, whether or not only one option exists.
     */
    @Override
    public void updateDisplayText(boolean isSingleOption) {
        getBinder().getValueField().setText(AndroidResources.getString(R.string.AMOUNT));
    }

    /**
     * Null when the editor state has no crypto display rule.
     */
    public CryptoDisplayRule.ControlState getAmountState() {
        CryptoDisplayRule cdr = getContext().getCryptoDisplayRule();
        return cdr != null ? cdr.getAmountState() : null;
    }
}
