package logic;

import account.AllocationAccount;

import app.contract3.ComboContract;

import java.util.List;

import app.model.BaseRow;
import app.model.ListModel;

/**
 * Orders logic implementation requesting orders with a contract rule
 * @see OrderRow
 * @see OrderCache
 */

public class ExtendedOrdersLogic extends OrdersLogic {


	/**
	 * Contract rule passed with each orders request; a change takes effect on the next subscribe.
	 */
	public ComboContract sortRule;

	public ExtendedOrdersLogic(ListModel view, LogicCallbacks callbacks, ComboContract sortRule, long filterFlags, List<Integer> attFields, int sortMode, String name, String prefix, boolean subscribeEnabled) {
		super(view, callbacks, filterFlags, attFields, sortMode, name, prefix, subscribeEnabled);
		this.sortRule = sortRule;
	}

	@Override
	public void subscribeToAccount(AllocationAccount account) {
		getStore().requestOrders(account, sortRule, getStatusFilter(), getFilterText(), getFilterMask(), getFilterIds(), getDataListener(), getSubscriptionName());
	}

	public ComboContract getSortRule() {
		return sortRule;
	}

	public void setSortRule(ComboContract sortRule) {
		this.sortRule = sortRule;
	}

	/** The orders are those of the overnight contract rule. */
	public boolean isOvernight() {
		return sortRule != null && sortRule.isOvernight();
	}

	/**
	 * 
	 * @param list - provide list to update
	 */
	public void updateRows(List<BaseRow> list) {
		// Runs the prepare and final hooks on a list without a data update.
		onPrepareList(list);
		onListChanged(list);
	}

}
