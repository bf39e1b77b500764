package app.scanner;

import atws.activity.base.BaseActivityDelegate;

/**
 * Delegator to fragment's activity API
 */
public interface FragmentHost {

    /**
     * Access to the fragment's activity delegate.
     */
    BaseActivityDelegate fragment();

    /**
     * The subscription tied to this fragment.
     */
    SubscriptionHost subscription();

    void showDialog(int dialogId);
}
