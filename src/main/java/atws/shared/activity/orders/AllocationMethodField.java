/*
 * Drop-down order field for choosing an allocation method, built on the data holder's order host
 * and the allocation-method row, label and value views. Values arriving from an order are mapped
 * to enum constants, typed text is looked up by its string form, and the field turns read-only on
 * creation for read-only accounts.
 */
package atws.shared.activity.orders;

import account.AllocationMethods;

import android.view.View;

import app.ids.ViewIds;
import app.text.CommonUtils2;
import orders.Order;

import java.util.List;

public class AllocationMethodField extends OrderDropDown<AllocationMethods> {

    /**
     * Kept so onCreate can check whether the account is read-only.
     */
    public final OrderEntryDataHolder dataHolder;

    public AllocationMethodField(OrderEntryDataHolder dataHolder, List<AllocationMethods> methodList, View v, OrderParamBase.ValueListener listener) {
        super(dataHolder.getOrderHost(), methodList, v, ViewIds.allocation_method_row, ViewIds.allocation_method_label, ViewIds.allocation_method_value, listener);
        this.dataHolder = dataHolder;
    }

    @Override
    public void onExternalValue(Object value) {
        // The incoming value must be an Order; a null allocation method leaves the current
        // selection unchanged.
        Object val = ((Order) value).getAllocationMethod();
        if (val instanceof AllocationMethods) {
            AllocationMethods externalVal = (AllocationMethods) val;
            setValue(externalVal);
        } else if (val != null) {
            // Other values carry the method's key as their first character
            setValue(AllocationMethods.findByKey(val.toString().charAt(0)));
        }
    }

    @Override
    public void onCreate() {
        setReadOnly(dataHolder.isReadOnlyAccount());
    }

    @Override
    public AllocationMethods createItem(String pValue) {
        // Ignores the given text and always yields INVALID.
        return AllocationMethods.INVALID;
    }

    @Override
    public AllocationMethods parseValue(String value) {
        // Empty text yields null instead of a lookup, so formatValue turns it back into null.
        return !CommonUtils2.isEmptyText(value) ? AllocationMethods.findByString(value) : null;
    }

    @Override
    public String formatValue(AllocationMethods t) {
        return t == null ? null : t.getDisplayValue();
    }

}
