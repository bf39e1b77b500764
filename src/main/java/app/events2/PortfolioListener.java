package app.events2;

import orders.OrderRecord;

/**
 * A screen hosting the chart web app that is told when the chart has started, and asked to start
 * the read-only to read-write switch when a cancel needs it.
 */
public interface PortfolioListener {
    void tvChartInitialized();

    void startRoRwSwitch();

    void openOrderEditActivity(OrderRecord order);
}
