package columnids;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.columnids.MarketField;

/**
 * Groups of market data fields that a screen adds to its request together.
 */
public class MktDataField {

    /**
     * The underlying's price: the underlying section (as the contract details ask for it when they
     * show underlying data), the underlying's contract and its change.
     */
    public static final List<Integer> UNDERLYING_PRICE = Collections.unmodifiableList(Arrays.asList(
            MarketField.UNDERLYING_FIELD,
            MarketField.UNDERLYING_CONID_EX,
            MarketField.UNDERLYING_CHANGE));
}
