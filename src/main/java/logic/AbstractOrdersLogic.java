package logic;

import account.AccountSelectionListener;
import account.AllocationAccount;

import amc.table.ListState;

import control.Control;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.message.FixMessage;

import app.model.BaseRow;
import app.model.ListModel;

import orders.KeyedCallback;

import utils.AppSession;
import utils.CommonUtils2;
import utils.CacheEntry;
import utils.OrderCache;
import utils.Predicate2;
import utils.RowComparator;

/**
 * Order list logic that resubscribes when the selected account changes
 * @see OrderCache
 */

public abstract class AbstractOrdersLogic<KeyT, DataT extends CacheEntry<KeyT>> {

	/**
	 * Base logic for order lists: it listens for account changes and merges keyed data from the
	 * store into the view's rows.
	 */
	public final ListModel view;
	public final AtomicBoolean running = new AtomicBoolean();
	public final LogicCallbacks callbacks;

	public final boolean subscribeEnabled;

	public final AccountSelectionListener accountListener = new AccountSelectionListener() {

		private void resubscribe() {
			subscribe();
		}

		@Override
		public void accountSelected(AllocationAccount account) {
			if (CommonUtils2.isDebugEnabled()) {
				CommonUtils2.logDebug("AbstractOrdersLogic: accountChangeEvent. New account is: " + account);
			}
			// Account events may come from any thread; the resubscribe is posted to the UI thread.
			callbacks.postToUi(() -> this.resubscribe());
		}
	};

	public final KeyedCallback<KeyT> dataListener = new KeyedCallback<KeyT>() {

		private void applyKeys(List<KeyT> keys, boolean updateComparator) {
			applyData(keys, updateComparator);
		}

		private void showKeyError(String errorText) {
			view.setState(ListState.ERROR, null);
			view.notifySizeChanged();
			callbacks.showError(errorText);
		}

		@Override
		public void onKeyError(String errorText) {
			// Errors and key updates are both handled on the UI thread, so rows are only changed
			// there.
			callbacks.postToUi(() -> this.showKeyError(errorText));
		}

		@Override
		public void onKeysReceived(List<KeyT> externalKeys, boolean updateComparator) {
			callbacks.postToUi(() -> this.applyKeys(externalKeys, updateComparator));
		}
	};

	public AbstractOrdersLogic(ListModel view, LogicCallbacks callbacks) {
		this(view, callbacks, true);
	}

	public AbstractOrdersLogic(ListModel view, LogicCallbacks callbacks, boolean subscribeEnabled) {
		this.view = view;
		this.callbacks = callbacks;
		this.subscribeEnabled = subscribeEnabled;
	}

	/**
	 * @return global controller
	 */
	public Control getController() {
		return Control.getInstance();
	}

	public void refresh() {
		view.clear();

		// With auto refresh on, the list is cleared and the account subscription dropped;
		// subscribing again is left to the caller.
		if (shouldAutoRefresh()) {
			unsubscribe();
		}
	}

	public void updateView(boolean changed) {
		if (changed) {
			view.notifySizeChanged();
		} else {
			// An empty index array still refreshes the rows in place when nothing structural
			// changed.
			view.updateItems(new int[0]);
		}
	}

	public boolean shouldAutoRefresh() {
		return true;
	}

	/** Whether the user may select the rows of this list. */
	public boolean isRowSelectable() {
		return true;
	}

	public KeyedCallback<KeyT> getDataListener() {
		return dataListener;
	}

	public boolean isLoading() {
		return running.get();
	}

	public abstract OrderCache<KeyT, DataT> getDataStore();

	public void postToUi(Runnable runnable) {
		callbacks.postToUi(runnable);
	}

	public void applyFilter(Predicate2<FixMessage> filter) {
		OrderCache<KeyT, DataT> dataStore = getDataStore();
		if (dataStore != null)
			dataStore.setFilter(filter);
	}

	/**
	 * Subscribe logic
	 * @see this.applyData
	 */

	public void subscribe() {
		if (subscribeEnabled) {
			getController().addAccountListener(accountListener);
		}
	}

	/**
	 * @return orders list model
	 * @see this.applyData
	 */

	public ListModel getView() {
		return view;
	}

	/**
	 * Unsubscribe from accounts (accountListener)
	 * @see this.subscribe
	 */

	public void unsubscribe() {
		if (subscribeEnabled) {
			getController().removeAccountListener(accountListener);
		}
	}

	// returns the row index for the key or -1
	public abstract int findIndex(KeyT key);

	// add any preparational steps before list is sorted or updated if needed
	public void onPrepareList(List<BaseRow> list) {
	}

	// add any final code if needed
	public void onListChanged(List<BaseRow> list) {
	}

	// fills the view list with cached data for the given keys
	public void applyData(List<KeyT> keys, boolean updateComparator) {
		// running is set while the rows are merged, so isLoading reports true during the update.
		running.set(true);
		int ordersCount = keys.size();

		boolean isChanged = false;

		List<BaseRow> rows = view.getItems();

		// A comparator update rebuilds the list from scratch; otherwise rows are merged by key and
		// onPrepareList is called first.
		if (updateComparator) {
			rows.clear();
			isChanged = true;
		} else {
			onPrepareList(rows);
		}

		for (int i = 0; i < ordersCount; i++) {
			KeyT id = keys.get(i);
			DataT order = getDataStore().getOrder(id);
			// findIndex reads the view items, so it has to be the same list as rows.
			int index = findIndex(id);// index of order in current rows

			BaseRow oldRow = null;
			if (order == null) {
				if (index != -1) {
					// order is no longer in the store - remove its row
					rows.remove(index);
					isChanged = true;
				}
			} else {
				if (index != -1) {
					oldRow = rows.get(index);
				}

				BaseRow newRow = callbacks.resolveRow(order, oldRow);
				if (index != -1) {
					// existing order should be replaced
					if (!isChanged) {
						isChanged = isChanged(order, oldRow);
					}
					rows.set(index, newRow);
				} else {
					rows.add(newRow);
					isChanged = true;
				}
			}
		}

		if (isChanged) {
			// Sorting and trimming happen only on change; trimming drops from the end, so with
			// maxItems 50 and 53 rows the last 3 after sorting are removed.
			RowComparator comparator = createComparator(rows);
			if (comparator != null) {
				AppSession.getCurrentItem().sort(rows, comparator);
			}

			int maxItems = view.getMaxItems();
			if (maxItems > 0) {
				while (rows.size() > maxItems) {
					rows.remove(rows.size() - 1);
				}
			}
		}

		// The state is set even when nothing changed, so an empty key list shows EMPTY.
		view.setState(rows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
		onListChanged(rows);
		updateView(isChanged);
		running.set(false);
	}

	public abstract boolean isChanged(CacheEntry order, BaseRow currentRow);

	public abstract RowComparator createComparator(List<BaseRow> rows);
}
