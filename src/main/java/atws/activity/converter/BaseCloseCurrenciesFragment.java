/*
 * Base fragment listing cash balances that can be closed, backed by a CloseCurrenciesSubscription
 * that holds all balances and the current selection. When the view is created, it builds the
 * adapter from the subscription, lets the subclass add its own UI and continue button, and copies
 * each adapter selection back into the subscription. The subscription reports loading and data
 * through m_callback, which moves to the UI thread to refresh the list, the empty text and the
 * button state. Child bottom sheets are connected to the same subscription as they attach.
 */
package atws.activity.converter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ListDividerDecoration;

import java.util.List;

import app.ui.amount.CloseCurrenciesAdapter;
import app.currency.CashBalance;
import app.resources.AndroidResources;
import account.AllocationAccount;
import utils.PrivacyModeSnackbar;

import org.json.JSONException;

public abstract class BaseCloseCurrenciesFragment<T extends BaseCloseCurrenciesActivity> extends
        BaseFragment<CloseCurrenciesSubscription> {
    /**
     * Bundle key for m_dataArrived. It is written only when the flag is non-null, so a null state
     * comes back as null after re-creation.
     */
    private static final String DATA_ARRIVED_EXTRA = "atws.close.currencies.data.arrived";

    private CloseCurrenciesAdapter m_adapter;
    private RecyclerView m_recyclerView;
    private Button m_continueButton;
    private TextView m_emptyView;
    /**
     * Tri-state flag: null until the first loading callback (the empty text stays blank), false
     * while loading, and true once loading has ended.
     */
    private Boolean m_dataArrived = null;

    @Override
    public final void onCreateGuarded(Bundle savedInstanceState) {
        // This is registered in onCreate, before onCreateViewGuarded calls
        // getOrCreateSubscription, so a bottom sheet restored by the child manager can attach
        // while getSubscription() is still null. locateSubscription covers that case; if both
        // return null, the sheet is left unattached.
        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(FragmentManager fragmentManager,
                                         Fragment fragment
            ) {
                if (fragment instanceof BaseCloseCurrencyBottomSheetFragment) {
                    BaseSubscription parentSubscription = getSubscription();
                    if (parentSubscription == null) {
                        parentSubscription = locateSubscription();
                    }
                    if (parentSubscription != null) {
                        BaseCloseCurrencyBottomSheetFragment currencyFragment =
                                (BaseCloseCurrencyBottomSheetFragment) fragment;

                        currencyFragment.attachAsDelegateToParent(parentSubscription);
                    }
                }
            }
        });
    }

    @Override
    public final View onCreateViewGuarded(LayoutInflater inflater,
                                          ViewGroup container,
                                          Bundle savedInstanceState
    ) {
        View view = inflater.inflate(contentResId(), container, false);
        if (savedInstanceState != null && savedInstanceState.containsKey(DATA_ARRIVED_EXTRA)) {
            m_dataArrived = savedInstanceState.getBoolean(DATA_ARRIVED_EXTRA);
        }
        // Must run before the getSubscription() calls below, which use the result without a null
        // check.
        getOrCreateSubscription();

        m_recyclerView = view.findViewById(R.id.recycler);
        m_emptyView = view.findViewById(R.id.empty_text);
        // A view re-created for the same fragment gets a fresh adapter, so the previous adapter is
        // unregistered first.
        if (m_adapter != null) {
            m_adapter.unregisterListener();
        }
        m_adapter = new CloseCurrenciesAdapter(activity());
        m_recyclerView.setAdapter(m_adapter);
        // Add the dividers.
        m_recyclerView.addItemDecoration(new ListDividerDecoration(getContext()));
        m_recyclerView.setItemAnimator(null);
        m_adapter.setCurrencies(getSubscription().getAllCurrencies());

        // Runs before the click listener is set, because subclasses supply m_continueButton
        // through continueButton() inside this call. Without one, the button stays unwired.
        initSpecialUi(view, savedInstanceState);

        if (m_continueButton != null) {
            m_continueButton.setOnClickListener(v -> openCloseCurrencyBottomSheet());
        }
        refreshViewsVisibility();
        // Each selection change stores the adapter's filtered list as the subscription's
        // selection, so the continue button is enabled only while at least one currency is picked.
        // Changes are ignored once the fragment is detached.
        m_adapter.setSelectionListener((selector, selected, deselected) -> {
            T activity = activity();
            if (!isAdded() || activity == null) {
                return;
            }

            List<CashBalance> filteredCurrencies = m_adapter.getFilteredCurrencies();
            if (m_continueButton != null) {
                m_continueButton.setEnabled(filteredCurrencies != null && !filteredCurrencies.isEmpty());
            }
            getSubscription().setCurrencies(filteredCurrencies);
            m_adapter.refreshHeader();
        });
        // Re-applies the selection the subscription already holds, which survives view
        // re-creation, and sets the button state to match it.
        m_adapter.setSelectedItems(getSubscription().getCurrencies());
        List<CashBalance> filteredCurrencies = m_adapter.getFilteredCurrencies();
        if (m_continueButton != null) {
            m_continueButton.setEnabled(filteredCurrencies != null && !filteredCurrencies.isEmpty());
        }
        return view;
    }

    public abstract int contentResId();

    public abstract void initSpecialUi(View view, Bundle savedInstanceState);

    public abstract void openCloseCurrencyBottomSheet();

    public abstract void callbackAccountChanged(AllocationAccount account);

    /**
     * Releases the adapter listener; onCreateViewGuarded does the same when it replaces the
     * adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_adapter != null) {
            m_adapter.unregisterListener();
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        if (m_dataArrived != null) {
            outState.putBoolean(DATA_ARRIVED_EXTRA, m_dataArrived);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view,
                                     Bundle savedInstanceState
    ) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        PrivacyModeSnackbar snackbar = new PrivacyModeSnackbar();
        snackbar.showOnFragment(this, view.findViewById(R.id.recycler));
    }

    /**
     * Unchecked cast of the host activity. It is null once the fragment is detached, which the
     * callbacks check before using it.
     */
    public T activity() {
        return (T) getActivity();
    }

    /**
     * Subscription events may arrive off the main thread, so each UI update is posted through
     * runOnUiThread and dropped when the fragment has no activity.
     */
    private final CloseCurrenciesSubscription.CurrencyDataCallback m_callback = new CloseCurrenciesSubscription.CurrencyDataCallback() {
        @Override
        public void onLoadingChanged(boolean loading) {
            Activity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(() -> updateLoadingState(loading));
            }
        }

        @Override
        public void onDataReady() {
            Activity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(this::updateCurrencies);
            }
        }

        private void updateLoadingState(boolean loading) {
            // For example, loading=true gives false, so the empty text reads LOADING;
            // loading=false gives true, so it reads NO_NON_BASE_CURRENCIES when no balance
            // qualifies.
            m_dataArrived = !loading;
            refreshViewsVisibility();
        }

        private void updateCurrencies() {
            CloseCurrenciesSubscription subscription = getSubscription();
            m_adapter.setCurrencies(subscription.getAllCurrencies());
            m_adapter.setSelectedItems(subscription.getCurrencies());
            refreshViewsVisibility();
            List<CashBalance> filteredCurrencies = m_adapter.getFilteredCurrencies();
            if (m_continueButton != null) {
                m_continueButton.setEnabled(filteredCurrencies != null && !filteredCurrencies.isEmpty());
            }
        }

        @Override
        public void onAccountSelected(AllocationAccount account) {
            callbackAccountChanged(account);
        }
    };

    public CloseCurrenciesSubscription.CurrencyDataCallback dataCallback() {
        return m_callback;
    }

    public CloseCurrenciesAdapter adapter() {
        return m_adapter;
    }

    public void continueButton(Button continueButton) {
        m_continueButton = continueButton;
    }

    /**
     * Shows the list when any balance qualifies, otherwise the empty text, which stays blank while
     * m_dataArrived is null. It returns early until both views exist.
     */
    public void refreshViewsVisibility() {
        if (m_emptyView == null || m_recyclerView == null) {
            return;
        }
        if (hasNonBaseCurrencies(getOrCreateSubscription().getAllCurrencies())) {
            m_emptyView.setVisibility(View.GONE);
            m_recyclerView.setVisibility(View.VISIBLE);
        } else {
            m_emptyView.setVisibility(View.VISIBLE);
            m_recyclerView.setVisibility(View.GONE);
            m_emptyView.setText(m_dataArrived == null ? "" :
                    AndroidResources.getString(m_dataArrived ? R.string.NO_NON_BASE_CURRENCIES : R.string.LOADING));
        }
    }

    /**
     * Returns true at the first balance that is non-zero and not a cash position. An empty list,
     * or one holding only zero balances or cash positions, gives false.
     */
    public boolean hasNonBaseCurrencies(List<CashBalance> currencies) {
        for (CashBalance currency : currencies) {
            if (currency.isNonZero() && !currency.isCashPosition()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CloseCurrenciesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new CloseCurrenciesSubscription(key);
    }
}
