/*
 * Price-value panel that, when the row gains focus, passes focus straight to its edit view.
 */
package orderentry.editors;

import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import control.PriceValue;

public class FocusableValueEditor extends ImpactQuantityRow<OrderParamValueHolder<PriceValue>> {

    public FocusableValueEditor(Oe2EditorType mode, AbstractOrderEditor<OrderParamValueHolder<PriceValue>> dataHolder, OrderFieldsBuilder<OrderParamValueHolder<PriceValue>> builder) {
        super(mode, dataHolder, builder);
    }

    @Override
    public void onFocusGained() {
        getEditView().requestFocus();
    }

}
