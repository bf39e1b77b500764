/*
 * Operations that the modify-order presenter and OrderTransmitter call on their controller: price
 * state, rules, validation, dialogs, progress and the submit callback that receives results.
 */
package app.alrafen;

import android.app.Dialog;

import atws.shared.activity.orders.OrderSubmitCallback;

import orders.OrderRulesResponse;

public interface OrderController {

  OrderRulesResponse getOrderRules();
  void showProgress();
  double getPrice();
  void setPrice(double value);
  void modifyOrder(Long orderId, double price);
  Dialog getOrderMessageDialog();
  Dialog getWarningDialog();
  boolean isPriceValid(double priceValue);
  OrderSubmitCallback getSubmitCallback();
}
