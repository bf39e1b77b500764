package atws.shared.ui.table;

import android.content.Context;

import app.contract3.ComboContract;

/**
 * The texts and contract that a table row shows for its contract.
 */
public interface TableRowData {

    String getDetailText();

    ComboContract getConId();

    String getDisplayName();

    String getExchange();

    CharSequence getFormattedValue(Context context);

    String getCurrency();

    /**
     * @deprecated the formatted value is shown instead
     */
    @Deprecated
    String getValueText();
}
