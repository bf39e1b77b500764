package app.optionchain;

import android.view.View;

import atws.shared.ui.table.AbstractRecordColumn;
import atws.shared.ui.table.ColumnHolder;

import app.events.ColorResolver;

import atws.app.R;

/**
 * Base class for the per-side option chain columns. Each holder is told whether it serves the call
 * side and how to resolve theme colours.
 */
public abstract class OptionChainColumn extends AbstractRecordColumn {
    public abstract ColumnHolder createHolder(View view, boolean callSide, ColorResolver colorResolver);

    public OptionChainColumn(String columnId, int columnWeight, int alignment, int preferredNumLines, String... headers) {
        super(columnId, columnWeight, alignment, preferredNumLines, headers);
    }

    /**
     * Sets up the column's cells: the option chain text cell, with its price line and its second
     * line, that every chain column's create() gives its cells.
     */
    public final void initCells() {
        setCellLayout(R.layout.option_chain_text_cell);
    }

    /**
     * Fallback used without a side or theme. The holder is built for the put side (false), and
     * every colour resolves to 0.
     */
    @Override
    public ColumnHolder createHolder(View view) {
        return createHolder(view, false, new ColorResolver() {
            @Override
            public int resolveColor(int resId) {
                return 0;
            }
        });
    }
}
