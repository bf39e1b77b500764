package atws.shared.chart;

import android.app.Activity;

import app.records.PortfolioRecordUpdater;
import app.records.RecordRouter;
import app.records.RecordUpdater;
import control.Record;

/**
 * Keeps the chart data router of a chart screen subscribed to the record of the screen while the
 * screen is subscribed, and routes the record changes to the bound activity.
 */
public class ChartHelper {
    private final Record m_record;
    private RecordRouter m_router = new RecordRouter();
    private boolean m_started;

    public ChartHelper(ChartHost2 host, Record record) {
        m_record = record;
    }

    public RecordRouter getRouter() {
        return m_router;
    }

    /** Replaces the router; while started the record moves its subscription to the new one. */
    public void setData(RecordRouter router) {
        if (m_started) {
            m_record.unsubscribeListener(m_router);
            m_record.subscribeRecordListener(router);
        }
        m_router = router;
    }

    public void start() {
        if (!m_started) {
            m_started = true;
            m_record.subscribeRecordListener(m_router);
        }
    }

    public void stop() {
        if (m_started) {
            m_started = false;
            m_record.unsubscribeListener(m_router);
        }
    }

    /** The activity being bound receives the record changes, with its settings and portfolio when it has them. */
    public void activate(Activity activity) {
        if (activity instanceof PortfolioRecordUpdater) {
            m_router.setSource((PortfolioRecordUpdater) activity);
        } else if (activity instanceof RecordUpdater) {
            m_router.setListener((RecordUpdater) activity);
        }
    }
}
