/*
 * Shows the spreads of a CalteLorSubscription in a RecyclerView and lets the user choose a
 * contract from them. The subscription is built from the fragment arguments. Once it has spreads,
 * setData swaps the loading sign for a ChainAdapter, which calls back through the ChainHost
 * methods to scroll, read the click summary and report a chosen contract. The hosting activity
 * calls onExchangeChanged to clear the selection and switch the subscription to another exchange,
 * and the loading sign shows until setData runs again.
 */
package atws.activity.caltelor;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.clicks.ClickCounter;
import app.clicks.ContractItem;
import app.clicks.ChainAdapter;
import app.clicks.ListItem;

import app.caltelor.CalteLorSubscription;

import java.util.List;

import org.json.JSONException;

public class CalteLorFragment extends BaseFragment<CalteLorSubscription> implements ChainAdapter.ChainHost {

    /**
     * Bundle key for the list's scroll state, written in onSaveInstanceGuarded and read in
     * onViewCreatedGuarded.
     */
    private static final String FRONTSTATE = "frontstate";
    private RecyclerView recyclerView;
    private ChainAdapter adapter;
    private View loadingSign;
    private LinearLayoutManager layoutManager;

    @Override
    public CalteLorSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return new CalteLorSubscription(createSubscriptionKey(), ConidExchangeInfo.ConidExchangeFactory.fromBundle(arguments));
        } else {
            throw new IllegalArgumentException("Can not create CalteLorSubscription");
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.futures_spread_fragment, container, false);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        if (layoutManager != null) {
            outState.putParcelable(FRONTSTATE, layoutManager.onSaveInstanceState());
        }
        super.onSaveInstanceGuarded(outState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        loadingSign = view.findViewById(R.id.loadingSign);
        loadingSign.setVisibility(View.VISIBLE);
        recyclerView = view.findViewById(R.id.spreads_recycler_view);
        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        recyclerView.setLayoutManager(layoutManager);
        // Change animations are off so a rebound row, as after clearSelection, updates in place
        // instead of cross-fading.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        CalteLorSubscription subscription = getOrCreateSubscription();
        // If the subscription already holds spreads, the list is filled at once and the saved
        // scroll state is applied after the adapter is set; otherwise the loading sign stays
        // visible.
        if (subscription.getSpreads() != null) {
            setData();
            if (savedInstanceState != null) {
                Parcelable fromBundle = savedInstanceState.getParcelable(FRONTSTATE);
                layoutManager.onRestoreInstanceState(fromBundle);
            }
        }
    }

    /**
     * Builds a new adapter on each call from the current spreads and the subscription's summary;
     * with null spreads nothing changes and the loading sign stays.
     */
    public void setData() {
        CalteLorSubscription subscription = getSubscription();
        List<ListItem> spreads = subscription.getSpreads();
        if (spreads != null) {
            loadingSign.setVisibility(View.GONE);
            adapter = new ChainAdapter(spreads, this, subscription.getSummary());
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void scrollTo(int position) {
        // Scrolls only when the target is at or past the last fully visible row: with rows 0 to 5
        // fully visible, position 7 scrolls and position 3 does not; with no row fully visible the
        // lookup returns RecyclerView.NO_POSITION (-1), so any position scrolls.
        int lastTotallyVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastTotallyVisible <= position) {
            layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onDestroyViewGuarded() {
        // All view references are dropped, so setData, scrollTo, onExchangeChanged and
        // clearSelected need a view created again before they run.
        super.onDestroyViewGuarded();
        adapter = null;
        loadingSign = null;
        layoutManager = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onContractChosen(ContractItem contract) {
        CalteLorSubscription subscription = getSubscription();
        if (subscription != null) {
            // The request is started first, so the sheet receives the pending request as it stands
            // after startRequest.
            subscription.startRequest(contract.getTitle());

            DialogFragment dialog = CalteLorBottomSheetDialogFragment.newInstance(contract, subscription.getPendingRequest());
            dialog.show(getChildFragmentManager(), "CalteLorBottomSheetDialogFragment");
        }
    }

    @Override
    public ClickCounter getUIState() {
        CalteLorSubscription subscription = getSubscription();
        if (subscription != null) {
            return subscription.getSummary();
        } else {
            // Without a subscription an empty ClickCounter is returned, so callers never get null.
            return new ClickCounter();
        }
    }

    public void onExchangeChanged(String item) {
        // Picking the exchange already in use is ignored; otherwise selection and subscription
        // state are cleared, the list is emptied and the loading sign is shown before the
        // subscription is switched.
        if (!item.equals(getSubscription().getExchange())) {
            clearSelected();
            recyclerView.setAdapter(null);
            loadingSign.setVisibility(View.VISIBLE);
            getSubscription().setExchange(item);
        }
    }

    /**
     * The adapter may still be null before the first setData, but recyclerView must exist.
     */
    public void clearSelected() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        recyclerView.invalidate();
        CalteLorSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.reset();
        }
    }
}
