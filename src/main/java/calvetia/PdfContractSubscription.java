package calvetia;

import android.widget.Toast;

import atws.activity.pdf.PdfContractActivity;
import atws.shared.activity.base.BaseSubscription;

import app.calvetia.PdfContractManager;
import app.calvetia.PdfUpdateListener;
import app.message.MessageProxy;

import pdf.strategy.AlertData;

/**
 * Keeps the symbol and expiry chosen on the contract screen while it is re-created, and asks the
 * shared contract manager for the expiries of a symbol.
 */
public class PdfContractSubscription extends BaseSubscription<PdfContractActivity> implements PdfUpdateListener {
    private String m_symbol;
    private AlertData m_selectedDate;

    public PdfContractSubscription(PdfContractActivity activity) {
        super(activity);
    }

    public String getSymbol() {
        return m_symbol;
    }

    public AlertData getSelectedDate() {
        return m_selectedDate;
    }

    public void saveState(String symbol, AlertData selectedDate) {
        m_symbol = symbol;
        m_selectedDate = selectedDate;
    }

    /**
     * The expiries of the symbol come with the manager's symbols reply ("PU").
     */
    public void requestDates(String symbol) {
        m_symbol = symbol;
        m_selectedDate = null;
        PdfContractManager.getInstance().requestContract(symbol, this);
    }

    /**
     * The user went on to the chart: the saved choice is dropped, so the screen shows the
     * manager's contract and key when it comes back.
     */
    public void finishSelection() {
        m_symbol = null;
        m_selectedDate = null;
    }

    @Override
    public boolean accepts(String type) {
        return "PU".equals(type);
    }

    @Override
    public void update(String type) {
        PdfContractActivity activity = activity();
        if (activity != null) {
            activity.onDatesLoaded();
        }
    }

    @Override
    public void handleMessage(String severity, String heading, Integer id, boolean temporary, MessageProxy msg) {
        PdfContractActivity activity = activity();
        if (activity != null) {
            // the server's text why it has no expiries for the symbol
            Toast.makeText(activity, heading, Toast.LENGTH_LONG).show();
            activity.onDatesCancelled();
        }
    }

    @Override
    public void onActivityBound(PdfContractActivity activity) {
        PdfContractManager.getInstance().setListener(this);
    }

    @Override
    public void onActivityUnbound(PdfContractActivity activity) {
        releaseListener();
    }

    @Override
    public void onSubscribe() {
        PdfContractManager.getInstance().setListener(this);
    }

    @Override
    public void onUnsubscribe() {
        releaseListener();
    }

    private void releaseListener() {
        PdfContractManager manager = PdfContractManager.getInstance();
        if (manager != null && manager.listener == this) {
            manager.setListener(null);
        }
    }
}
