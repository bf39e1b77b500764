/*
 * Modifies an existing order: placeOrder checks the new price and subscribes to the order's
 * current status, and each status update makes submitOrder rebuild the full request from that
 * status with only the price replaced. Errors, timeouts and warnings from the status subscription
 * go straight to the controller's submit callback.
 */
package app.alrafen;

import control.Control;
import control.PriceRule;
import control.PriceValue;

import java.util.Map;

import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderStatusCallback;
import orders.OrderStatusSubscription;
import orders.OrderSubmitMessage;

public class OrderTransmitter {

  public final OrderController controller;
  public final OrderRulesResponse orderRules;
  public double lastPrice = -1.0;

  public OrderTransmitter(OrderController controller, OrderRulesResponse orderRules) {
    this.controller = controller;
    this.orderRules = orderRules;
  }

  public static OrderController getController(OrderTransmitter transmitter){
    return transmitter.controller;
  }

  public final Double lookupPrice(String priceText, PriceRule rules){
    final PriceValue p = rules.parse(priceText);
    // A null parse result becomes null instead of throwing, and that null is passed on as the stop
    // price.
    return (p == null) ? null : p.toDouble();
  }

  public void submitOrder(OrderStatusSubscription subscription, double price){
      final PriceRule rules = orderRules.getPriceRules();

      // Every field comes from the current order status except the price, which takes the new
      // value; a null size stays null rather than being unboxed.
      final OrderRequest2 order = new OrderRequest2(
          subscription.getLabel(),
          subscription.getConidex(),
          subscription.side(),
          subscription.getSize() == null ? null : subscription.getSize().doubleValue(),
          subscription.getDisplaySize(),
          subscription.getOrderType(),
          price,
          lookupPrice(subscription.getStopPrice(), rules),
          subscription.getOffsetAmount(),
          subscription.getOffsetPercent(),
          subscription.getTrailingAmount(),
          subscription.getType(),
          subscription.getStartTime(),
          subscription.getEndTime(),
          subscription.orderId(),
          subscription.isOutsideRth(),
          subscription.getOptionAcct(),
          subscription.getReferenceId(),
          subscription.getParentOrderId(),
          Boolean.FALSE,
          subscription.getLmtPriceOffset(),
          subscription.getTrailingAmountUnit(),
          null,
          subscription.usePriceManagementAlgo(),
          false);

      // Marked as a modification and given the same mBook origin as new orders from the entry
      // logic.
      order.setModification(Boolean.TRUE);
      order.setOrderOrigin("mBook");

      Control.getInstance().placeOrder(order, controller.getSubmitCallback());
  }

  public OrderRulesResponse getOrderRules() {
    return orderRules;
  }

  public double getLastPrice() {
    return lastPrice;
  }

  public void setLastPrice(double value) {
    lastPrice = value;
  }

  public void placeOrder(Long orderId, final double price) {
    // An invalid price ends the call here with no request made; progress is shown before the
    // status request so the user sees the wait.
    if (controller.isPriceValid(price)) {
      final OrderStatusSubscription subscription = new OrderStatusSubscription(orderId);
      controller.showProgress();
      subscription.subscribe(new OrderStatusCallback() {
        @Override
        public void onError(String errorMessage) {
          OrderTransmitter.getController(OrderTransmitter.this).getSubmitCallback().failWithMessage(errorMessage);
        }

        @Override
        public void onTimeout() {
          OrderTransmitter.getController(OrderTransmitter.this).getSubmitCallback().onOrdersCleared();
        }

        @Override
        public void onWarnings(Map<String, OrderSubmitMessage.OrderWarning> warnings, Long conid, Long orderId, String errorMessage) {
          OrderTransmitter.getController(OrderTransmitter.this).getSubmitCallback().showOrderWarnings(warnings, conid, orderId, errorMessage);
        }

        @Override
        public void onStatusUpdated(){
          // Each status update submits a modification built from that status and the new price.
          submitOrder(subscription, price);
        }
      }, false, 30000l);
    }
  }
}
