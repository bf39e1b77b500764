/*
 * Host callbacks the order-entry logic uses for progress, price checks, rules, refreshing state
 * after a cancel, and submit results.
 */
package app.alrafen;

import atws.shared.activity.orders.OrderSubmitCallback;

import orders.OrderRulesResponse;

public interface OrderEntryHost
{
  void showProgress();

  OrderSubmitCallback getSubmitCallback();

  void refreshState();

  boolean isPriceValid(double price);

  OrderRulesResponse getOrderRules();
}
