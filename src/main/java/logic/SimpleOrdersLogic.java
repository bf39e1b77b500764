/*
 * Order list logic that requests only the order with the given id for the account. It passes along
 * the inherited status filter, text, mask, field ids, data listener and subscription name.
 */
package logic;

import account.AllocationAccount;

import java.util.List;

import app.model.ListModel;

/**
 * Orders logic implementation requesting orders by order id
 * @see OrderRow
 * @see OrderCache
 */

public class SimpleOrdersLogic extends OrdersLogic {

	public final Long orderId;

	public SimpleOrdersLogic(ListModel view, LogicCallbacks callbacks, Long orderId, long filterFlags, List<Integer> attFields, int sortMode, String subscriptionPrefix) {
		// Goes through the short constructor, so account-change subscription is on and the fixed
		// default subscription name is used.
		super(view, callbacks, filterFlags, attFields, sortMode, subscriptionPrefix);
		this.orderId = orderId;
	}

	@Override
	public void subscribeToAccount(AllocationAccount account) {
		getStore().requestOrdersById(account, orderId, getStatusFilter(), getFilterText(), getFilterMask(), getFilterIds(), getDataListener(), getSubscriptionName());
	}
}
