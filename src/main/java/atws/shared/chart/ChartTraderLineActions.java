package atws.shared.chart;

import android.content.Context;
import android.view.MotionEvent;

import control.OrderSide;
import orders.OrderRecord;

public class ChartTraderLineActions {

    public interface Callback {
        Context context();

        void openOrder(Double price, OrderRecord order, Long lineOrderId, OrderSide orderSide);
    }

    /**
     * A click on a trader line: its Buy/Sell button opens a new order of that side at the line
     * price, elsewhere it opens the line's own order.
     */
    public static void onLineClick(Callback callback, ChartTraderLine line, MotionEvent event, ChartView chartView) {
        float x = event.getX();
        float y = event.getY();
        Double price = line.getEffectivePrice();
        boolean buy = line.buyRect != null && ChartTraderLine.containsPoint(x, y, line.buyRect);
        boolean sell = !buy && line.sellRect != null && ChartTraderLine.containsPoint(x, y, line.sellRect);
        line.buyHovered = false;
        line.sellHovered = false;
        chartView.invalidate();
        if (buy) {
            callback.openOrder(price, null, null, OrderSide.BUY);
        } else if (sell) {
            callback.openOrder(price, null, null, OrderSide.SELL);
        } else {
            callback.openOrder(price, line.getOrder(), line.orderId, line.side);
        }
    }
}
