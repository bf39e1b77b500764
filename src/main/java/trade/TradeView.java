package trade;

/**
 * Read-only view of one trade together with its name, validity and reference.
 */
public interface TradeView {
    /**
     * Return the name of this view
     */
    String getName();

    /**
     * Return true if the content is valid
     */
    boolean isValid();

    /**
     * Return the trade for this view
     */
    Trade getTrade();

    /**
     * Return the reference of this view
     */
    String getReference();
}
