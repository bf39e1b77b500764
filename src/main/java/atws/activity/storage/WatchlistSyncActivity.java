/*
 * Screen for syncing watchlists that hands nearly all work to a SyncWatchlistsBase helper built in
 * onCreateGuarded. Each import-view callback is forwarded to the helper, and lifecycle events
 * (post-create, resume, pause, save and restore state) are forwarded so it can start, refresh and
 * persist its state. Because m_logic is assigned only in onCreateGuarded, every forwarding method
 * relies on that having run first.
 */
package atws.activity.storage;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.persistent.QuotePagePersistentItem;

import app.navigation.AppPlatformHolder;
import app.quotes2.QuotesSubscription;
import app.watchlist.sync.SyncWatchlistsBase;
import app.watchlist.sync.WatchlistImportView;

import java.util.Vector;

import utils.CommonUtils2;

public class WatchlistSyncActivity extends BaseActivity implements WatchlistImportView {

    private SyncWatchlistsBase m_logic;

    @Override
    public void checkMergeStartButtonEnabled() {
        m_logic.updateButtons();
    }

    @Override
    public void dismissDownloadProgressDialog(boolean error) {
        m_logic.onImportDone(error);
    }

    @Override
    public void handleRebuildWatchlists(Vector<QuotePagePersistentItem> watchlists, boolean merge) {
        m_logic.rebuildWatchlists(watchlists, merge);
    }

    @Override
    public boolean numWatchlistsExceeded() {
        return m_logic.checkWatchlistLimit();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Ids the helper does not handle come back as null and fall through to the base activity.
        Dialog dialog = m_logic.onCreateDialog(id);
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.watchlist_sync);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Subclassed inline only to react to a finished merge by reloading quote pages with their
        // defaults; when no quotes subscription exists, nothing is reloaded.
        m_logic = new SyncWatchlistsBase() {

            @Override
            public void onWatchlistsMerged() {
                QuotesSubscription qSubscription = AppPlatformHolder.getSubscriptionManager().quotesSubscription();
                CommonUtils2.logMessage("refreshWatchlistView()  qSubscription=" + qSubscription);
                if (qSubscription != null) {
                    ((QuotesSubscription) qSubscription).reloadPagesWithDefault();
                }
            }
        };
        // Must follow setContentView so the decor view passed as root already contains the
        // watchlist_sync layout.
        m_logic.onViewCreated(this, getWindow().getDecorView(), savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In the platform's order onPostCreate comes after onStart and onRestoreInstanceState, so
        // the helper starts only once the activity is started.
        m_logic.onStart(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        m_logic.restoreState(savedInstanceState);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_logic.onResume();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.onSaveState(outState);
    }

    @Override
    public void setDownloadProgress(int progress) {
        m_logic.setProgress(progress);
    }

    @Override
    public void showNotFoundInfo() {
        m_logic.showCloudEmptyInfo();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
