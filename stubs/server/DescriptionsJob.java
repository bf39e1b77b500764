// A plain stand-in for the broker's server (not the real one): an option's, stock's or pair's description in its quote.
package server;

import app.text.tags.FixTags;

import java.math.BigInteger;

/**
 * An option's quote names the option with its symbol (55, when asked): description1 (20139) is its
 * description (symbol, expiry, strike and right), which a quote row takes from its record
 * (QuotesTableRow.updateRecord) and a watchlist shows under the symbol (DisplayItem.getTitle5). A
 * stock's or pair's description1 is its description too, as its item from the search has it: the
 * title of Impact's recently searched rows, whose records hold nothing else (QuotePersistentItem.buildTitle).
 */
final class DescriptionsJob {
    private DescriptionsJob() {
    }

    static void describe(Contract contract, BigInteger fields, Fix quote) {
        if ((contract.isOption() || contract.isFx() || "STK".equals(contract.getSecType())) && fields.testBit(FixTags.SYMBOL.getId())) {
            quote.put(FixTags.DESCRIPTION1.getId(), contract.getDescription());
        }
    }
}
