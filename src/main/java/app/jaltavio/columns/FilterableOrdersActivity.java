/*
 * Adds an account listener and a stored filter key to a dialog-state subscription for order
 * screens. Subscribing registers the listener and unsubscribing removes it. While registered, any
 * account change reloads the data, which subclasses use together with the current filter.
 */
package app.jaltavio.columns;

import android.app.Activity;

import account.AccountSelectionListener;
import account.AllocationAccount;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import control.Control;
import logic.NormalizedKey;
import trades.FilterTarget;

public abstract class FilterableOrdersActivity<T extends Activity> extends StateDialogSubscription<T> implements FilterTarget {

    /**
     * Held in a final field because each evaluation of a method reference can produce a new
     * object. Using this one instance makes removeAccountListener match what addAccountListener
     * registered.
     */
    public final AccountSelectionListener accountListener = this::onAccountUpdate;
    public NormalizedKey filter;

    public FilterableOrdersActivity(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    private void onAccountUpdate(AllocationAccount account) {
        // The account argument is ignored, and any account update triggers a full reload.
        reloadData();
    }

    @Override
    public void onSubscribe() {
        Control.getInstance().addAccountListener(accountListener);
    }

    @Override
    public void onUnsubscribe() {
        Control.getInstance().removeAccountListener(accountListener);
    }

    public NormalizedKey getFilter() {
        return filter;
    }

    public void setFilter(NormalizedKey filter) {
        this.filter = filter;
    }

    /**
     * Sets the filter and, when asked, reloads the data with it. Returns true as the filter is
     * always taken.
     */
    public boolean applyFilter(NormalizedKey filter, boolean reloadData) {
        setFilter(filter);
        if (reloadData) {
            reloadData();
        }
        return true;
    }
}
