/*
 * Adapts the modify-order screen's subscription to the OrderController contract by forwarding
 * every call to one OrderTransmitter built in the constructor from the given order rules. The
 * stored price is read and written through it, and modifyOrder passes the order id and price
 * straight to its placeOrder.
 */
package app.fenvenia;

import atws.activity.alrafen.AlraFenModifyOrderActivity;
import atws.shared.activity.base.BaseSubscription;

import orders.OrderRulesResponse;

import app.alrafen.OrderController;
import app.alrafen.OrderTransmitter;

/**
 * Subscription for AlraFenModifyOrderActivity.
 */
public class AlraFenModifyOrderSubscription extends AbstractAlraFenSubscription<AlraFenModifyOrderActivity>
	implements OrderController {

	public final OrderTransmitter modifyHelper;

	public AlraFenModifyOrderSubscription(BaseSubscription.SubscriptionKey key, OrderRulesResponse orderRules) {
		super(key);
		this.modifyHelper = new OrderTransmitter(this, orderRules);
	}

	@Override
	public OrderRulesResponse getOrderRules() {
		return modifyHelper.getOrderRules();
	}

	@Override
	public void setPrice(double currentPrice) {
		modifyHelper.setLastPrice(currentPrice);
	}

	@Override
	public double getPrice() {
		return modifyHelper.getLastPrice();
	}

	@Override
	public void modifyOrder(Long secretId, double price) {
		modifyHelper.placeOrder(secretId, price);
	}
}
