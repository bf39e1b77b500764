/*
 * Shows a bond's order-entry description inside a CountBadge. The constructor builds a
 * BondDataWrapper on the badge's root view for the ORDER_ENTRY_DESCRIPTION field, and initialize
 * hides the count number. getFlags asks for that same single field, and updateRecord passes each
 * incoming record to the wrapper to refresh its rows.
 */
package app.lorrevik;

import android.app.Activity;
import android.view.View;

import atws.activity.contractdetails.BondDataField;
import atws.activity.contractdetails2.BondDataWrapper;
import atws.shared.ui.CountBadge;
import control.Record;
import app.columnids.FlagSet;

public class BondDescriptionField extends CountBadge {

    public BondDataWrapper bondData;

    public BondDescriptionField(Activity act, View view, int iconId,
            int labelId, String placeName, boolean autoDisplay) {
        super(view, iconId, labelId, placeName, autoDisplay);
        bondData = new BondDataWrapper(act, getRootView(),
                BondDataField.ORDER_ENTRY_DESCRIPTION,
                BondDataWrapper.DataType.VALUE_TYPE);
    }

    @Override
    public void initialize() {
        super.initialize();
        hideCount();
    }

    public FlagSet getFlags() {
        return BondDataField
                .createFlagsList(BondDataField.ORDER_ENTRY_DESCRIPTION);
    }

    public void updateRecord(Record record) {
        // Read into a local once so the null check and the call see the same reference.
        BondDataWrapper bondData = this.bondData;
        if (bondData != null) {
            bondData.updateRows(record);
        }
    }
}
