package calvetia;

import atws.activity.pdf.CalveTiaActivity;
import atws.shared.activity.base.BaseSubscription;

import app.calvetia.PdfContractManager;
import app.calvetia.PdfUpdateListener;
import app.message.MessageProxy;

import pdf.CalveTiaUserChanges;

/**
 * The probability chart of one expiry: it asks the shared contract manager for the chart, sends
 * the user's changes to it and tells the screen when chart params ("PM_PC") arrive.
 */
public class CalveTiaSubscription extends BaseSubscription<CalveTiaActivity> implements PdfUpdateListener {
    private final String m_expiry;
    /** True once the user changed the market forecast; a reset clears it. */
    private boolean m_changed;

    public CalveTiaSubscription(CalveTiaActivity activity, SubscriptionKey key) {
        super(key);
        m_expiry = activity.expiry();
    }

    /**
     * Called when the login that delayed the manager's requests is done: the chart is asked for
     * again.
     */
    public void resume() {
        PdfContractManager.getInstance().requestPdfForKey(this, m_expiry, false);
    }

    public void applyChanges(CalveTiaUserChanges changes) {
        m_changed = !changes.isReset();
        PdfContractManager.getInstance().requestChartChanges(changes, this);
    }

    public boolean hasChanges() {
        return m_changed;
    }

    /**
     * Strategies are built from the loaded chart, so they open only once it is in.
     */
    public boolean canOpenStrategies() {
        PdfContractManager manager = PdfContractManager.getInstance();
        return manager.getChartChanges() != null && !manager.isContractPending();
    }

    @Override
    public boolean accepts(String type) {
        return "PM_PC".equals(type);
    }

    @Override
    public void update(String type) {
        CalveTiaActivity activity = activity();
        if (activity != null) {
            activity.update();
        }
    }

    @Override
    public void handleMessage(String severity, String heading, Integer id, boolean temporary, MessageProxy msg) {
        CalveTiaActivity activity = activity();
        if (activity != null) {
            activity.onError();
        }
    }

    @Override
    public void onActivityBound(CalveTiaActivity activity) {
        PdfContractManager.getInstance().setListener(this);
    }

    @Override
    public void onActivityUnbound(CalveTiaActivity activity) {
        releaseListener();
    }

    /**
     * The chart of the expiry is asked for unless it is loaded or on its way.
     */
    @Override
    public void onSubscribe() {
        PdfContractManager manager = PdfContractManager.getInstance();
        if (manager.getChartChanges() == null && !manager.isContractPending()) {
            manager.requestPdfForKey(this, m_expiry, true);
        } else {
            manager.setListener(this);
        }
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
