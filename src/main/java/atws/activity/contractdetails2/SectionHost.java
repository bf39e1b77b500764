/*
 * Gives a contract-details section access to its hosting screen: the activity, fragment manager,
 * inflater, subscription, state listener and live record. It also carries callbacks that section
 * buttons fire, such as opening the legs watchlist or rolling, exercising, delivering, exchanging
 * or closing a position.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentManager;

import control.Record;
import portfolio.AccountValues;

public interface SectionHost {

    void onDeliveryIntent();
    Activity activity();                    // host activity
    FragmentManager getSupportFragmentManager();    // fragments manager
    LayoutInflater getLayoutInflater();

    ContractDetailsSubscription getSubscription(); // subscription object
    SectionStateListener eventListener();

    boolean launchedFromContractDetails();

    Record record();

    /**
     * Header title
     */
    CharSequence headerTitle();

    void onExchangePosition();

    // position actions callbacks

    void rollPosition();

    void exerciseOption();

    void openLegsWatchList();

    /**
     * The position section's close button calls this with side 'B', exitOnly true and a null
     * account.
     */
    void createOrder(char side, boolean exitOnly, AccountValues account);

    void lorreVik(String underConId);

    void updatePartitionAllocations();
}
