package control;

import app.columnids.FlagSet;
import app.columnids.MarketField;

/**
 * Market field sets shared by screens that subscribe to a fixed group of fields.
 */
public class FieldSets {
    /** The extended-hours quote: bid, ask and last. */
    public static final FlagSet EXTENDED = new FlagSet(MarketField.EXTENDED_BID, MarketField.EXTENDED_ASK, MarketField.EXTENDED_LAST);
}
