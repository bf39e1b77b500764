/*
 * Screen that lists strategies from a PdfStrategiesSubscription through a PdfStrategiesAdapter. It
 * has header buttons to close or refresh and an options menu handled by OptionsMenuHelper. The
 * subscription is located or created in onCreateGuarded, so later lifecycle methods can use
 * m_subscription; the adapter is created on the first resume. The expanded row lives in the
 * subscription: it is read back on resume, and stored again on resume and on saving state. The
 * subscription is stopped on pause, and a loading view serves as the list's empty view until
 * loading finishes or an error hides it.
 */
package atws.activity.pdf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.app.R;
import atws.shared.activity.base.RowDataUpdateListener;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.util.BaseUIUtil;

import dialog.InfoDialog;
import app.dialog.MessageDialog;
import calvetia.OptionsMenuHelper;
import app.calvetia.PdfContractManager;
import calvetia.PdfStrategiesAdapter;
import calvetia.PdfStrategiesSubscription;
import calvetia.PdfStrategy;
import app.platform.ClientController;
import app.resources.AndroidResources;

import control.Control;

import utils.CommonUtils2;

public class PdfStrategiesActivity extends BaseActivity<PdfStrategiesSubscription> implements RowDataUpdateListener<ExpanderRowData> {
    private PdfStrategiesAdapter m_adapter;

    /**
     * Handles clicks on strategy rows.
     */
    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Clicking a row whose strategy reports isExpandable() collapses every row and forces
            // the list to redraw; clicking any other row toggles it at the clicked position.
            if (((PdfStrategy) (m_adapter.getItem(position))).isExpandable()) {
                m_adapter.collapseAll();
                findViewById(R.id.pdf_strategies_list).postInvalidate();
            } else {
                m_adapter.toggle(position);
            }
        }
    };
    private OptionsMenuHelper m_configLogic;
    private PdfStrategiesSubscription m_subscription;

    /**
     * Resets the strategies via the subscription
     */
    private void reset() {
        CommonUtils2.logDebug("PdfStrategiesActivity.reset");
        // Bound to the right header button; the subscription does the refreshing itself.
        m_subscription.refresh();
    }

    /**
     * Shown only while the subscription allows it
     */
    @Override
    public boolean allowedToShow() {
        // getSubscription creates the subscription when none exists, so the isActive check always
        // has one to query.
        return super.allowedToShow() && getSubscription().isActive();
    }

    @Override
    public boolean allowShowNavMenu()  { return false; }

    public void collapseAllRows() {
        m_adapter.collapseAll();
    }

    /**
     * Hide loading progress
     */
    public void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // 81: dialog telling that PDF is available for IB clients only
        if (id == 81) {
            final MessageDialog dialog = new InfoDialog(this, 81, true, false);
            dialog.setMessage(AndroidResources.getString(R.string.PDF_AVAILABLE_FOR_IB_CLIENTS));
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setDarkTheme();

        // Called for its side effect: it sets m_subscription before any button, resume or pause
        // handler can use it.
        getSubscription();

        setContentView(BaseUIUtil.createFrameLayout(this, R.layout.pdf_strategies, BaseUIUtil.isTablet()));

        Button button = (Button) findViewById(R.id.header_to_left_of_label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        button = (Button) findViewById(R.id.header_to_right_of_label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        ListView listView = (ListView) findViewById(R.id.pdf_strategies_list);
        listView.setOnItemClickListener(m_listItemClick);
        listView.setDivider(null);
        // The loading view shows while the adapter is empty, and hideLoading makes it invisible
        // once loading finishes or an error occurs.
        listView.setEmptyView(findViewById(R.id.loading));

        m_configLogic = new OptionsMenuHelper(this, R.id.options);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.inflateMenu(menu);
    }

    /**
     * Called if an error occurred
     */
    public void onError() {
        hideLoading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (m_configLogic.handleItem(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        m_subscription.stop();
    }

    public void onPdfDetailsClick(View view) {
        final ClientController clientController = ClientController.getInstance();
        if (!clientController.isConnected() && !utils.AppSession.isDemo()) {
            // The dialog shows only while disconnected outside demo mode; otherwise this click
            // does nothing here.
            showDialog(81);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return m_configLogic.prepareMenu(menu);
    }

    @Override
    public void onResumeGuarded() {
        // The adapter is built once, before the base resume runs, and is kept across later
        // resumes.
        if (m_adapter == null) {
            m_adapter = new PdfStrategiesAdapter(this, m_subscription);
            ((ListView) findViewById(R.id.pdf_strategies_list)).setAdapter(m_adapter);
        }
        super.onResumeGuarded();

        final PdfStrategy expandedRow = m_subscription.getExpandedRow();
        m_adapter.setExpandedRow(expandedRow);
        // Storing right after restoring writes back null when the adapter ends up with no expanded
        // rows.
        saveExpandedRow();
        if (m_subscription.isLoaded()) {
            hideLoading();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        saveExpandedRow();
    }

    /** The expanded strategy's performance came in. */
    public void onPerformance() {
        m_adapter.notifyDataSetChanged();
    }

    public void onStrategiesLoaded() {
        m_adapter.setExpandedRow(null);
    }

    public void resetConfirmed() {
        CommonUtils2.logDebug("PdfStrategiesActivity.resetConfirmed");

        // reset chart state
        PdfContractManager.getInstance().clearChartState();

        // Chart state is cleared first, before collapsing back to PdfContractActivity.
        CollapseManager.getInstance().collapseToActivity(this, PdfContractActivity.class);
    }

    public void saveExpandedRow() {
        // An empty expanded-rows list maps to null instead of asking the adapter for a row.
        final PdfStrategy expandedRow = m_adapter.getExpandedRows().isEmpty() ? null : m_adapter.getExpandedRow();
        m_subscription.storeExpandedRow(expandedRow);
    }

    @Override
    public PdfStrategiesSubscription getSubscription() {
        if (m_subscription == null) {
            // Reuses a located subscription when there is one, otherwise creates one bound to this
            // activity; either way the result is cached.
            final PdfStrategiesSubscription subscription = locateSubscription();
            if (subscription != null) {
                m_subscription = subscription;
            } else {
                m_subscription = new PdfStrategiesSubscription(this);
            }
        }
        return m_subscription;
    }

    @Override
    public void onExpandedRowDataUpdate(ExpanderRowData data) {
        m_adapter.updateRowData(data);
    }
}
