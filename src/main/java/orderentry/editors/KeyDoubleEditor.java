/*
 * Base panel for double-valued fields. It shows plus and minus controls only when the rules call
 * for high precision, moves focus to the edit view, and clears the order when Enter is released in
 * that view.
 */
package orderentry.editors;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import atws.shared.activity.orders.CashQtyParamItem;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

public abstract class KeyDoubleEditor extends ImpactQuantityRow<OrderParamValueHolder<Double>> {

    public KeyDoubleEditor(Oe2EditorType mode, AbstractOrderEditor<OrderParamValueHolder<Double>> dataHolder, OrderFieldsBuilder<OrderParamValueHolder<Double>> builder) {
        super(mode, dataHolder, builder);
    }

    @Override
    public boolean showsPlusMinus() {
        return CashQtyParamItem.hasHighPrecision(getEditorState().getOrderRules());
    }

    @Override
    public void onFocusGained() {
        getEditView().requestFocus();
    }

    /**
     * Only the key-up of Enter is consumed; key-down and all other keys return false, so the view
     * handles them.
     */
    private boolean handleEnterKey(View view, int keyCode, KeyEvent event) {
        // If the event is a key-up event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            getEditorState().clearOrder();
            return true;
        }
        return false;
    }

    /**
     * The key listener is attached after super.init, and the cast requires the edit view to be an
     * EditText.
     */
    @Override
    public void init() {
        super.init();
        ((EditText) getEditView()).setOnKeyListener(KeyDoubleEditor.this::handleEnterKey);
    }
}
