/*
 * Callbacks a chart trader uses to read and set line prices, request snapshots and toggle panels.
 */
package atws.shared.chart;

public interface ChartTraderCallbacks {

    Object getCurrentPrice(ChartTraderLinePriceType priceType);

    boolean requestSnapshot();

    void closeRightPanel();

    void showChartTrader(boolean show);

    void setPrice(ChartTraderLinePriceType priceType, double newPrice);

}
