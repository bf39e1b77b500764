/*
 * Drives the alerts list from the controller's AlertsStorage. subscribe returns early when the
 * store is already on the controller's account. Otherwise it posts a LOADING state and a cleared
 * view, then subscribes the store with the inherited data listener, whose keys arrive through
 * applyData. Rows are looked up by order id and sorted in ascending order by parsed order time.
 */
package logic;

import static common.BaseUtils.equalObjects;

import account.AllocationAccount;

import alert.AlertsStorage;
import alert.OrderDetails;

import amc.table.ListState;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.BaseRow;
import app.model.ListModel;

import orders.OrderRecord;

import utils.CommonUtils2;
import utils.DateTimeUtils;
import utils.CacheEntry;
import utils.OrderCache;
import utils.Predicate2;
import utils.RowComparator;

public class AlertsLogic extends AbstractOrdersLogic<Long, OrderDetails> {

	public final AlertsStorage store;
	public OrderRow template;

	public AlertsLogic(ListModel view, LogicCallbacks callbacks) {
		super(view, callbacks);
		store = getController().getAlertsStorage();
		template = new OrderRow(null, null);
		template.setSelected(true);
	}

	@Override
	public OrderCache<Long, OrderDetails> getDataStore() {
		return store;
	}

	@Override
	public boolean isChanged(CacheEntry order, BaseRow currentRow) {
		// Always false, so replacing an existing row never marks the list as changed by itself;
		// only added or removed rows, or a comparator update, lead to sorting and trimming.
		return false;
	}


	@Override
	public void onListChanged(List<BaseRow> list) {
		super.onListChanged(list);
	}

	@Override
	public void subscribe() {
		super.subscribe();
		AllocationAccount account = getController().getAccount();
		if (equalObjects(account, store.getAccount())) {
			CommonUtils2.logMessageWithFlag(String.format("AlertsLogic.subscribeData: don't resubscribe since already subscribed to %s", account), true);
			return;
		}

		// Runs whenever the account differs, even when the account is null; with a null account
		// the view is left in LOADING and the store is not subscribed.
		callbacks.postToUi(new Runnable() {
			@Override
			public void run() {
				getView().setState(ListState.LOADING, null);
				getView().clear();
			}
		});

		if (account != null) {
			store.subscribe(account, getDataListener());
		}
	}

	@Override
	public void unsubscribe() {
		super.unsubscribe();
		if (store != null) {
			store.unsubscribe();
		}
	}


	@Override
	public int findIndex(final Long orderId) {
		// Scans the current rows for the row whose record has this order id; it casts each row to
		// BaseOrderRow.
		return getView().getItems().indexOfFiltered(new Predicate2() {
			@Override
			public boolean accept(Object target) {
				return ((BaseOrderRow) target).getOrderRecord().getOrderId().equals(orderId);
			}
		});
	}


	@Override
	public void onPrepareList(List<BaseRow> list) {
		super.onPrepareList(list);
	}

	@Override
	public RowComparator createComparator(List<BaseRow> rows) {
		// Every change is sorted with the same shared date comparator, whatever rows are passed
		// in.
		return DATE_COMPARATOR;
	}

	public static final RowComparator DATE_COMPARATOR = new DateComparator();

	public static class DateComparator implements RowComparator {

		public final Calendar CAL = Calendar.getInstance();

		@Override
		public int compare(Object rowObject1, Object rowObject2) {
			OrderRecord order1 = ((BaseOrderRow) rowObject1).getOrderRecord();
			// A row with no record is ordered before the other row.
			if (order1 == null) {
				return -1;
			}

			OrderRecord order2 = ((BaseOrderRow) rowObject2).getOrderRecord();
			if (order2 == null) {
				return 1;
			}

			Date date1 = null, date2 = null;

			try {
				date1 = DateTimeUtils.parseDateWith(order1.getOrderTime(), CAL);
			} catch (Exception ignore) {
			}
			try {
				date2 = DateTimeUtils.parseDateWith(order2.getOrderTime(), CAL);
			} catch (Exception ignore) {
			}

			// A time that is missing or fails to parse counts as 0, so that row sorts first. For
			// example, parsed times 1000 and 2000 give -1, which puts the older order first.
			long dt1 = date1 != null ? date1.getTime() : 0L, dt2 = date2 != null ? date2.getTime() : 0L;

			return dt1 >= dt2 ? dt1 == dt2 ? 0 : 1 : -1;
		}
	}
}
