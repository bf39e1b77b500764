/*
 * Shows a scanner's results as a quote list and wires the scanner panel's two buttons. One button
 * saves the current page's symbols as a watchlist; the other hands the scanner to the monitor
 * through the subscription. The data comes from a ScannerSubscription set up from the fragment
 * arguments and is shown by a ScannerQuotesAdapter, which drops the hidden scanner column. Save
 * results reach the user through showSnackBar, and contract details open with the transparent flag
 * added. The inherited refreshIfNeeded reload is replaced by an empty body.
 */
package atws.activity.quotes;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import control.Control;
import control.Record;
import contract.item.QuotePersistentItem;
import app.locale.LocalizedStrings;
import app.navigation.DialogFactory;
import app.orders.Contract;
import app.quotes.PageTracker;
import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import app.quotes2.QuoteItem;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;
import quotesdata.ScannerSubscription;
import app.resources.AndroidResources;
import utils.Callback;

public class QuotesFromScannerFragment extends QuotesSearchFragment {

    @Override
    public Intent createOpenContractDetailsIntent(QuotePersistentItem row, Record record, Contract[] contracts, boolean allowSearch) {
        Intent intent = super.createOpenContractDetailsIntent(row, record, contracts, allowSearch);
        // Every extra set by the parent intent is kept; only the transparent flag is added, set to
        // true.
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter adapter) {
        QuotesTableRow extraRow = (QuotesTableRow) ((QuotesAdapter) adapter).getRowAt(position);
        // While row selection is enabled, a tap on an already selected row is swallowed. The super
        // call goes to QuotesSearchFragment's version, which repeats this same test before passing
        // the click on.
        if (!Control.getInstance().getAllowedFeatures().rowSelectionEnabled() || !extraRow.isSelected()) {
            super.onListItemClick(position, adapter);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        BaseUIUtil.setVisible(view.findViewById(R.id.runned_scanner_panel), true);
        View saveScannerSymbols = view.findViewById(R.id.save_symbols);
        // Either button may be absent from the inflated layout; a missing one is simply left
        // unwired.
        if (saveScannerSymbols != null) {
            saveScannerSymbols.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page is read at tap time, so the page that is current when the button is
                    // pressed is the one saved.
                    QuotePage page = pageTracker().getCurrentPage();
                    WatchlistToCcpStorageMgr.addWatchlistFromLibrary(page, new Callback<String>() {
                        @Override
                        public void onError(String error) {
                            showSnackBar(error, false);
                        }

                        @Override
                        public void onSuccess(String result) {
                            // On success, the returned string fills the localized message's
                            // placeholder and is shown as a long message; errors are shown as a
                            // short one.
                            String message = LocalizedStrings.replacePlaceholder(AndroidResources.getString(R.string.SCANNER_ADDED_AS_WATCHLIST), result);
                            showSnackBar(message, true);
                        }
                    });
                }
            });
        }

        View addToMonitor = view.findViewById(R.id.add_to_monitor);
        if (addToMonitor != null) {
            addToMonitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = getArguments();
                    // The arguments are read at tap time. A missing string key yields null, and a
                    // missing boolean key yields false.
                    String scannerId = args.getString("atws.activity.QuotesFromScannerActivity.scannerId");
                    String scannerTitle = args.getString("atws.quotes.pageName");
                    boolean scannerReadOnly = args.getBoolean("atws.activity.QuotesFromScannerActivity.scannerReadOnly");
                    boolean collapseTabOnDone = args.getBoolean("atws.intent.collapse.stack.on.done");

                    QuotesSubscription subscription = quotesSubscription();
                    // Other subscription types have no monitor action, so for them the tap does
                    // nothing.
                    if (subscription instanceof ScannerSubscription) {
                        ((ScannerSubscription) subscription).addToMonitor(scannerId, scannerTitle, scannerReadOnly, collapseTabOnDone);
                    }

                }
            });
        }
    }

    public void showSnackBar(final String message, final boolean longMessage) {
        BaseUIUtil.runWhenReady(new Runnable() {
            @Override
            public void run() {
                // The snackbar needs the activity's coordinator view. If the fragment is detached
                // or that view is missing, a toast is shown on DialogFactory's current activity
                // instead, always long whatever longMessage says. If there is no such activity
                // either, the message is dropped.
                Activity a = activity();
                View v = null;
                if(a != null){
                    v = a.findViewById(R.id.coordinator);
                }
                if(v != null){
                    BaseUIUtil.showSnackbarNoOffset(a, v, message, longMessage);
                } else if (DialogFactory.getCurrentActivity() != null) {
                    Toast.makeText(DialogFactory.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void refreshIfNeeded(boolean ignoreInitialTabIndex) {

    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean subscribed) {
        // The fragment is passed twice: once as the adapter's enclosing fragment and once as its
        // activity delegate.
        return new ScannerQuotesAdapter(this, this, page, subscribed, m_tableRowListener, quotesSubscription(), layoutType());
    }

    @Override
    public QuoteItem createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        // The given key and params are ignored: the subscription gets a fresh key from
        // createSubscriptionKey, and its settings are then taken from the fragment arguments.
        ScannerSubscription scannerSubscription = new ScannerSubscription(createSubscriptionKey(), layoutType());
        Bundle bundle = getArguments();
        scannerSubscription.applyArguments(bundle);
        return scannerSubscription;
    }
}
