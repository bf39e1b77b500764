/*
 * Counter kinds a trade page counter click can report.
 */
package atws.activity.tradelaunchpad;

public enum TradePageCounterType {
    ORDERS, TRADES, ITM_OPTIONS, RECURRING
}
