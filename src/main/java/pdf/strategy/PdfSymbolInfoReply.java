package pdf.strategy;

import app.message.FixFieldMap;
import app.text.tags.FixTags;

/**
 * Symbol info reply. isStaleMessage checks only its symbol, not its expiry.
 */
public class PdfSymbolInfoReply extends PdfReply {

    public static String type = "PR";
    
    public final String symbol;
    public final String expiry;
    public final String strategyId;
    public final String description;

    public PdfSymbolInfoReply(FixFieldMap map) {
        super(map);
        this.symbol = FixTags.SYMBOL.getString(map);
        this.expiry = FixTags.EXPIRY.getString(map);
        this.strategyId = FixTags.STRATEGY_ID.getString(map);
        this.description = FixTags.DESCRIPTION.getString(map);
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
