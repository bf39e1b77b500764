package trades;

import app.trades.TimeColumn;

/**
 * The third column of the new trades row: the time of the trade, as the trades time column shows
 * it.
 */
public class NewTradesThirdColumn extends TimeColumn {
}
