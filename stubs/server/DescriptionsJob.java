// A plain stand-in for the broker's server (not the real one): an option's description in its quote.
package server;

import app.text.tags.FixTags;

import java.math.BigInteger;

/**
 * An option's quote names the option with its symbol (55, when asked): description1 (20139) is its
 * description (symbol, expiry, strike and right), which a quote row takes from its record
 * (QuotesTableRow.updateRecord) and a watchlist shows under the symbol (DisplayItem.getTitle5).
 */
final class DescriptionsJob {
    private DescriptionsJob() {
    }

    static void describe(Contract contract, BigInteger fields, Fix quote) {
        if (contract.isOption() && fields.testBit(FixTags.SYMBOL.getId())) {
            quote.put(FixTags.DESCRIPTION1.getId(), contract.getDescription());
        }
    }
}
