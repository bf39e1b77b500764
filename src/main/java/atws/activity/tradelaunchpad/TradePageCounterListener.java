/*
 * Callback told which counter type was clicked.
 */
package atws.activity.tradelaunchpad;

public interface TradePageCounterListener {
    public void onTradePageCounterClicked(TradePageCounterType type);
}
