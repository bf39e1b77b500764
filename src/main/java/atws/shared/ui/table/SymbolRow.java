package atws.shared.ui.table;

import android.content.Context;

/**
 * A table row that shows a contract symbol with its exchange and position.
 */
public interface SymbolRow {

    /**
     * True for a placeholder row that has no contract to show.
     */
    boolean isEmptyRow();

    String symbol();

    String secType();

    String getExchange();

    String listingExchange();

    /**
     * The exchange text as shown next to the symbol.
     */
    String exchangeForDisplay(Context context);

    String positionText();

    boolean isRestricted();
}
