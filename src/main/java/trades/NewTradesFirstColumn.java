package trades;

import app.trades.SymbolColumn;

/**
 * The first column of the new trades row: the traded instrument, as the trades symbol column shows
 * it.
 */
public class NewTradesFirstColumn extends SymbolColumn {
}
