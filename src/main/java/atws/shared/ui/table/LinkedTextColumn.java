/*
 * Record cell that opens the exchanges dialog when clicked. getRawValue stores the record's symbol
 * and the computed text as a side effect, so a click shows the values from the most recent bind.
 */
package atws.shared.ui.table;

import android.view.View;

import app.navigation.AppPlatformHolder;
import app.snapshot.BboExchangesDialog;
import utils.CommonUtils2;

import control.ColumnDataSource;
import control.Record;

public abstract class LinkedTextColumn extends RecordCellHolder {
    public String symbol;
    public String displayText;

    public LinkedTextColumn(View layout, int id, int wiPrc) {
        super(layout, id, wiPrc);
    }

    @Override
    public Runnable getClickAction() {
        return new Runnable() {
            @Override
            public void run() {
                // The symbol and text are read when the click happens, not when the Runnable is
                // created.
                BboExchangesDialog.show(AppPlatformHolder.getCurrentActivity(),
                        symbol, displayText);
            }
        };
    }

    @Override
    public String getRawValue(final ColumnDataSource rec) {
        if (rec instanceof Record) {
            // The symbol is refreshed only for Record sources; for any other source, the previous
            // symbol remains.
            symbol = ((Record) rec).getSymbol();
        }
        // A null result from computeText is stored and shown as an empty string.
        displayText = CommonUtils2.nullToEmpty(computeText(rec));
        return displayText;
    }

    public abstract String computeText(final ColumnDataSource rec);

    @Override
    public boolean isClickable() {
        return true;
    }
}
