/*
 * Order list logic backed by a JaltaVioSubscription store obtained from the controller. subscribe
 * posts a LOADING state and a cleared view, builds a new store that keeps the old filter, and lets
 * the subclass request orders for the account with the current status filter, text, mask and field
 * ids. unsubscribe releases the store by subscription name only after a successful subscribe. The
 * sort mode fixed at construction chooses the comparator used when rows change.
 */
package logic;

import static common.BaseUtils.equalObjects;
import static common.BaseUtils.isEmpty;

import account.AllocationAccount;

import amc.table.ListState;

import app.columnids.MarketField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.BaseRow;
import app.model.ListModel;

import orders.JaltaVioSubscription;
import orders.OrderRecord;
import orders.OrderStatusChecker;
import orders.OrdersCommandLight;
import orders.OrdersStatusFilter;

import utils.CommonUtils2;
import utils.ComparatorUtils;
import utils.CacheEntry;
import utils.OrderCache;
import utils.Predicate2;
import utils.RowComparator;

/**
 * Base for simple orders logic implementation
 * @see OrderRow
 * @see OrderCache
 */

public abstract class OrdersLogic extends AbstractOrdersLogic<Long, OrderRecord> {

	/**
	 * Compared by value against mode in createComparator; any other value means no sorting.
	 */
	public static int
			MODE_DEFAULT = 0, // no sorting
			MODE_ALL = 1, // sort by order time
			MODE_FILTERED = 2; // comparator created for the current rows

	public List<Integer> filterIds;
	public final String subscriptionPrefix;
	public final int mode;
	public final String subscriptionName;
	public long filterMask;
	public OrdersStatusFilter statusFilter;
	public String filterText;

	public static final RowComparator ID_COMPARATOR = new RowComparator() {
		@Override
		public int compare(Object rowObject1, Object rowObject2) {
			OrderRecord order1 = ((BaseOrderRow) rowObject1).getOrderRecord();
			OrderRecord order2 = ((BaseOrderRow) rowObject2).getOrderRecord();
			// Order time is parsed as a number, so a null or non-numeric time throws
			// NumberFormatException during sorting.
			long timeId1 = Long.parseLong(order1.getOrderTime());
			long timeId2 = Long.parseLong(order2.getOrderTime());
			return timeId1 == timeId2 ? 0 : timeId1 < timeId2 ? -1 : 1;
		}
	};

	public boolean autoRefresh = true;
	public AllocationAccount account;
	public boolean subscribed;
	public JaltaVioSubscription ordersStore;

	public OrdersLogic(ListModel view, LogicCallbacks callbacks, long filterFlags, List<Integer> attFields, int sortMode, String subscriptionPrefix) {
		// Uses a fixed subscription name and turns account-change subscription on.
		this(view, callbacks, filterFlags, attFields, sortMode, "c\u001eo", subscriptionPrefix, true);
	}

	public OrdersLogic(ListModel view, LogicCallbacks callbacks, long filterFlags, List<Integer> attFields, int sortMode, String name, String prefix, boolean subscribeEnabled) {
		super(view, callbacks, subscribeEnabled);
		this.subscriptionPrefix = prefix;
		// Called before the remaining fields are set; it depends only on subscriptionPrefix, which
		// is assigned on the line above.
		createStore();
		this.filterIds = attFields;
		this.filterMask = filterFlags;
		this.mode = sortMode;
		this.subscriptionName = name;
	}

	/**
	 * Specifies status filter to be applied when subscribing.
	 *
	 * @param statusFilter status filter
	 */
	public void setStatusFilter(OrdersStatusFilter statusFilter) {
		this.statusFilter = statusFilter;
	}

	public OrdersStatusFilter getStatusFilter() {
		return statusFilter;
	}

	public JaltaVioSubscription getStore() {
		return ordersStore;
	}

	public boolean replaceFilterIds(List<Integer> filterIds) {
		// Copying throws if filterIds is null. The result is true when the id sets changed.
		ArrayList<Integer> oldFilterIds = new ArrayList<>(this.filterIds);
		this.filterIds = filterIds;
		return MarketField.idSetsDiffer(oldFilterIds, filterIds);
	}

	public void setFilterMask(List<Integer> filterIds) {
		if (!CommonUtils2.isEmptyCollection(filterIds)) {
			for (Integer id : filterIds) {
				// Each id turns on bit 1 << id; for example, ids [0, 3] OR the value 9 into the
				// mask. Null or empty lists leave the mask as it is.
				this.filterMask |= 1 << id;
			}
		}
	}

	@Override
	public JaltaVioSubscription getDataStore() {
		return ordersStore;
	}

	public String getFilterText() {
		return filterText;
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	@Override
	public RowComparator createComparator(List<BaseRow> rows) {
		// MODE_ALL sorts by numeric order time, MODE_FILTERED gets a comparator built for the
		// current rows, and any other mode returns null, so applyData skips sorting.
		if (mode == MODE_ALL) {
			return ID_COMPARATOR;
		}
		if (mode == MODE_FILTERED) {
			return ComparatorUtils.createFor(rows);
		}
		return null;
	}

	@Override
	public boolean isChanged(CacheEntry order, BaseRow currentRow) {
		// Rows or entries of other types are reported as unchanged.
		if (!(currentRow instanceof BaseOrderRow && order instanceof OrderRecord))
			return false;

		// changed when the parent order differs
		return !equalObjects(((OrderRecord) order).getParentId(), ((BaseOrderRow) currentRow).getParentOrderId());
	}

	@Override
	public void subscribe() {
		super.subscribe();

		postToUi(new Runnable() {
			@Override
			public void run() {
				getView().setState(ListState.LOADING, null);
				getView().clear();
			}
		});

		// An account given through setAccount takes precedence over the controller's current
		// account.
		AllocationAccount account = this.account != null ? this.account : getController().getAccount();
		if (account != null) {
			// Each subscribe builds a new store, with a new name whenever a prefix is set, before
			// requesting orders.
			createStore();
			subscribeToAccount(account);
			subscribed = true;
		}
	}

	public abstract void subscribeToAccount(AllocationAccount account);

	@Override
	public void unsubscribe() {
		super.unsubscribe();
		// The flag keeps unsubscribe from reaching the store when no account subscription was
		// made.
		if (subscribed) {
			if (ordersStore != null) {
				ordersStore.unsubscribe(getSubscriptionName());
			}
			subscribed = false;
		}
	}

	@Override
	public boolean shouldAutoRefresh() {
		return autoRefresh;
	}

	public void setAccount(AllocationAccount account) {
		this.account = account;
	}

	public final void createStore() {
		// An empty prefix gives a null name; otherwise the prefix is followed by the next command
		// id. The previous store's filter is copied to the new one.
		String name = isEmpty(subscriptionPrefix) ? null : subscriptionPrefix + OrdersCommandLight.nextId();
		OrderCache old = ordersStore;
		ordersStore = getController().createOrdersSubscription(name);
		if (old != null) {
			ordersStore.setFilter(old.getFilter());
		}
	}

	@Override
	public int findIndex(final Long orderId) {
		return getView().getItems().indexOfFiltered(new Predicate2() {
			@Override
			public boolean accept(Object target) {
				return ((BaseOrderRow) target).getOrderRecord().getOrderId().equals(orderId);
			}
		});
	}

	public boolean isAllSupported() {
		// True only when the store holds orders, every order that is not cancelled or rejected has
		// an active status, and at least one such order exists. Example: one cancelled and one
		// active order give true; only cancelled orders give false.
		Map<Long, OrderRecord> map = ordersStore.getOrders();
		if (map == null || map.isEmpty())
			return false;
		boolean hasActive = false;
		for (OrderRecord order : map.values()) {
			if (!(order instanceof OrderRecord)) {
				return false;
			}
			String status = ((OrderRecord) order).getOrderStatusSymbol();
			if (OrderStatusChecker.isCancelledStatus(status) || OrderStatusChecker.isRejectedStatus(status)) {
				continue;
			}
			if (!OrderStatusChecker.isActive(status)) {
				return false;
			}
			hasActive = true;
		}
		return hasActive;
	}

	public List<Integer> getFilterIds() {
		return filterIds;
	}

	public long getFilterMask() {
		return filterMask;
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}
}
