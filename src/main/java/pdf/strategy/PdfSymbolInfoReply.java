/*
 * Reads the symbol, expiry, strategy id and description from a "PR" reply. The manager hands it to
 * the listener after checking only the symbol for staleness.
 */
package pdf.strategy;

import app.message.FixFieldMap;
import app.text.tags.FixTags;

public class PdfSymbolInfoReply extends PdfReply {

    /**
     * The manager uses this code both to route replies here and to skip the expiry check.
     */
    public static String type = "PR";
    
    public final String symbol;
    public final String expiry;
    public final String strategyId;
    public final String description;

    public PdfSymbolInfoReply(FixFieldMap map) {
        super(map);
        this.symbol = FixTags.SYMBOL.readFrom2(map);
        this.expiry = FixTags.EXPIRY.readFrom2(map);
        this.strategyId = FixTags.STRATEGY_ID.readFrom2(map);
        this.description = FixTags.DESCRIPTION.readFrom2(map);
    }

    public String getExpiry() {
        return expiry;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getDescription() {
        return description;
    }
}
