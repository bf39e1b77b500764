/*
 * Shows a live scanner result table driven by a ScannerTableController created in onCreateGuarded,
 * which owns the adapter and the quote subscription. The activity acts as its ScannerHost,
 * supplying the subscription factory and the shared scanner key. A ScrollPositionHolder saves the
 * list position into both the state bundle and the activity's intent. It restores that position on
 * create, on each resume and after each adapter update. An instrument scanner can be edited
 * through a screen started for result, and a successful result goes back to the controller.
 */
package atws.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.Describable;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.util.RequestCodes;
import atws.shared.util.ScrollPositionHolder;
import atws.ui.table.TableListActivity;

import app.contract3.ComboContract;
import app.platform.SubscriptionManager;
import scanners.quotes.ScannerQuotesSubscription;
import scanners.quotes.ScannerTableController;
import app.resources.AndroidResources;
import app.scanner.ScannerHost;
import app.scanner.ScannerManager;
import app.scanner.ScannerQuoteTableModel;
import app.scanner.ScannerSubscriptionHost;
import app.store.BaseItem;
import app.store.InstrumentScanner;
import app.ui.RootActivity;

import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends TableListActivity<ScannerQuotesSubscription, BaseActivityDelegate> implements Describable, ScannerHost, ExpandedRowSubscription.ExpandedRowListener {

    private ScannerTableController m_logic;

    /**
     * Null until onCreateGuarded runs, which is why the callbacks check it before use.
     */
    private ScrollPositionHolder m_viewPortRestoreLogic;

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> ret = new ArrayList<>();
        // Only an InstrumentScanner gets the Edit Scanner entry; any other scanner yields an empty
        // menu.
        if (m_logic.getScanner() instanceof InstrumentScanner) {
            Runnable onClick = () -> {
                Intent intent = ScannerManager.newInstrumentScannerIntent(ScannerActivity.this, (InstrumentScanner) m_logic.getScanner());
                startActivityForResult(intent, RequestCodes.EDIT_SCANNER);
            };
            ret.add(new PageConfigContext<>(AndroidResources.getString(R.string.EDIT_SCANNER), PageConfigContext.PageConfigType.ACTION, onClick, null, "EditScanner"));
        }
        return ret;
    }

    @Override
    public ScannerSubscriptionHost createScannerQuoteSubscription(ScannerQuoteTableModel model) {
        // Every quote subscription made here uses the single scannerKey returned by
        // createSubscriptionKey.
        return new ScannerQuotesSubscription(model, createSubscriptionKey());
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.scannerKey;
    }

    @Override
    public RootActivity<ScannerActivity> description() {
        return new RootActivity<>(ScannerActivity.class);
    }

    @Override
    public ListView getListView() {
        return getList();
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        // Returns null before onCreateGuarded has created the controller.
        return m_logic != null ? (ScannerQuotesSubscription) m_logic.getQuoteSubscription() : null;
    }

    @Override
    public ScannerSubscriptionHost locateScannerQuoteSubscription() {
        return (ScannerSubscriptionHost) locateSubscription();
    }

    @Override
    public void onActivityResultGuarded(final int requestCode, int resultCode, Intent data) {
        // Only a successful return from the edit screen reaches the controller, but super receives
        // every result.
        if (requestCode == RequestCodes.EDIT_SCANNER && resultCode == RESULT_OK) {
            m_logic.onScannerResult(requestCode, data);
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(Bundle icicle) {
        setContentView(R.layout.scanner_new);
        m_logic = new ScannerTableController();
        m_logic.init(this, getWindow().getDecorView());
        m_viewPortRestoreLogic = new ScrollPositionHolder((ScrollControlListView) getList());
        m_viewPortRestoreLogic.restoreState(icicle);
        // After each adapter update, this drops the expanded row's contract key from the
        // expanded-row subscription, when one exists. It then restores the scroll position kept in
        // the intent extras.
        m_logic.getAdapter().setAfterUpdateCallback(new Runnable() {
            @Override
            public void run() {
                ScannerSubscriptionHost quoteSubscription = m_logic.getQuoteSubscription();
                ExpandedRowSubscription subscription = null;
                if (quoteSubscription != null) {
                    subscription = quoteSubscription.getActivityHost();
                }
                if (subscription != null) {
                    subscription.removeKey((ComboContract) subscription.getKey());
                }
                if (m_viewPortRestoreLogic != null) {
                    m_viewPortRestoreLogic.restoreState(getIntent().getExtras());
                }
            }
        });
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    public void onResumeGuarded() {
        // The controller is re-initialised with the current decor view on every resume, before
        // super. The adapter is then refreshed and the scroll position is reapplied from the
        // intent.
        m_logic.init(this, getWindow().getDecorView());
        super.onResumeGuarded();
        m_logic.getAdapter().notifyChange();
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.restoreState(getIntent().getExtras());
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // The position goes into the intent as well as outState because onResumeGuarded and the
        // update callback read it from the intent extras.
        m_viewPortRestoreLogic.saveState(outState);
        m_viewPortRestoreLogic.saveToIntent(getIntent());
        super.onSaveInstanceStateGuarded(outState);
    }

    /**
     * Called when the request fails.
     */
    public void requestFail(final String[] failedSymbols) {
        // The work is posted to the UI thread, so this can be called from any thread. It switches
        // the window to the error background and passes the failed symbols to the controller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setBackgroundDrawableResource(R.drawable.error_bg);
                m_logic.hideEmptyMessage(failedSymbols);
            }
        });
    }

    /**
     * Called when we have resubscribed
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            // The current position is stored in the intent before the refresh, so a later restore
            // from the extras returns to it.
            m_viewPortRestoreLogic.saveToIntent(getIntent());
        }
        m_logic.getAdapter().notifyChange();
    }

    @Override
    public TableAdapter2 adapter() {
        return m_logic.getAdapter();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void showDataAvailabilityDialog(String errorText, BaseItem item) {
    }

    @Override
    public BaseActivityDelegate createFragment() {
        return null;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public int listId() {
        return R.id.quotes_list;
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onExpandedRowDataUpdate(ExpanderRowData data) {
        // An expanded-row update is applied to the adapter as a click action.
        m_logic.getAdapter().applyClickAction(data);
    }
}
