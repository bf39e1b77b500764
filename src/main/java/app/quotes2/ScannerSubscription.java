package app.quotes2;

import app.contract3.ComboContract;
import app.quotes.QuotePage;
import app.store.CellHolder;
import app.store.ScannerDetails;

import control.Control;

import scanner.ScannerSubscriptionCallback;

import utils.CommonUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the scanner page of a quotes subscription filled: subscribes the scanner that the page
 * defines and puts the contracts of each result into the page's rows.
 */
public class ScannerSubscription implements ScannerSubscriptionCallback {
    public final QuotesSubscription m_quotes;
    public final String m_pageId;
    public List<ComboContract> m_lastContracts;
    public boolean m_stopped;

    public ScannerSubscription(QuotesSubscription quotes) {
        m_quotes = quotes;
        m_pageId = quotes.pageTracker().getCurrentPage().getId();
        update();
    }

    public String getPageId() {
        return m_pageId;
    }

    /**
     * Subscribes the scanner of the current page, with its current definition (the JSON that
     * ScannerDetails writes: instrument, scan type, location and filters).
     */
    public void update() {
        QuotePage page = m_quotes.pageTracker().getCurrentPage();
        m_stopped = false;
        try {
            Control.getInstance().subscribeScanner(ScannerDetails.fromJson(page.getName(), new JSONObject(page.getScannerDefinition())), this);
        } catch (JSONException e) {
            onFail(new String[] {e.getMessage()});
        }
    }

    /**
     * Puts the contracts of the last result into the page again.
     */
    public void refresh() {
        List<ComboContract> contracts = m_lastContracts;
        if (!m_stopped && contracts != null) {
            m_quotes.syncScannerRows(contracts);
        }
    }

    public void stop() {
        m_stopped = true;
        Control.getInstance().unsubscribeScanner();
    }

    @Override
    public void onFail(String[] problems) {
        CommonUtils2.logErrorMessage("Quotes scanner subscription failed: " + Arrays.toString(problems));
    }

    @Override
    public void onUpdate(List<CellHolder> rows, String subtitle, String title) {
        if (m_stopped) {
            return;
        }
        List<ComboContract> contracts = new ArrayList<>(rows.size());
        for (CellHolder row : rows) {
            contracts.add(row.contract);
        }
        // the first answer of a run that the page's next subscribe replaced brings the same rows:
        // they are in the page already (its diff runs apart, and would add them twice)
        if (contracts.equals(m_lastContracts)) {
            return;
        }
        m_lastContracts = contracts;
        m_quotes.syncScannerRows(contracts);
    }
}
