package atws.shared.ui.table;

import android.content.Context;

import app.contract3.ComboContract;

/**
 * A row that describes the contract and order behind it, for the detail views of a table.
 */
public interface RowDetails {

    String getDisplayTitle();

    ComboContract getContract();

    String getSecurityType();

    String getPaxosName();

    CharSequence getOrderText(Context context);

    String getAccount();

    /** @deprecated the description of the order record; use the other details instead. */
    @Deprecated
    String getDescriptionText();
}
