/*
 * Ties an orders logic object to the table lifecycle. onStart subscribes the logic through
 * ModelRowHolder and marks the model loaded. onStop first clears the logic's account, then
 * unsubscribes and clears the flag. attachAccount sets an account and immediately starts. Cached
 * entries become LiveOrderRow instances under the given parent.
 */
package app.jaltavio;

import account.AllocationAccount;

import app.ids.StringIds;
import app.model.BaseRow;
import app.resources.AndroidResources;

import logic.BaseOrderRow;
import logic.OrdersLogic;

import orders.OrderRecord;

import utils.CacheEntry;

public class BaseOrdersModel<T extends OrdersLogic> extends ModelRowHolder<T> {

    public boolean loaded = false;

    @Override
    public String getEmptyText() {
        return AndroidResources.getString(StringIds.emptyOrdersText);
    }

    @Override
    public void onStart() {
        super.onStart();
        loaded = true;
    }

    @Override
    public void onStop() {
        getModel().setAccount(null);
        super.onStop();
        loaded = false;
    }

    @Override
    public void showError(String oops) {
    }

    @Override
    public BaseOrderRow resolveRow(CacheEntry data, BaseRow parent) {
        // Both casts expect the cache to hold OrderRecord entries and the parent to be a
        // BaseOrderRow; any other type throws ClassCastException.
        return new LiveOrderRow((OrderRecord) data, (BaseOrderRow) parent);
    }

    public void clearState() {
        getModel().refresh();
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public long getSeedId() {
        return 52777170505567L;
    }

    public String getFooterText() {
        return null;
    }

    public String getSourceTag() {
        return null;
    }

    public void attachAccount(AllocationAccount account) {
        getModel().setAccount(account);
        onStart();
    }
}
