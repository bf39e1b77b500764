package calvetia;

import java.util.ArrayList;
import java.util.List;

import atws.activity.pdf.PdfStrategiesActivity;
import atws.shared.activity.base.BaseSubscription;

import app.calvetia.PdfContractManager;
import app.calvetia.PdfUpdateListener;
import app.message.MessageProxy;

import pdf.strategy.PdfScannerType;
import pdf.strategy.PdfStrategiesReply;
import pdf.strategy.PdfStrategyRow;

/**
 * The strategies of the current contract: they come with the manager's strategies reply, and the
 * expanded row is kept here while the screen is re-created.
 */
public class PdfStrategiesSubscription extends BaseSubscription<PdfStrategiesActivity> implements PdfUpdateListener {
    private final List<PdfStrategy> m_strategies = new ArrayList<PdfStrategy>();
    private PdfStrategyRow m_header;
    private PdfStrategy m_expandedRow;
    /** The number of strategies asked for. */
    public static final int MAX_STRATEGIES = 10;
    private boolean m_loaded;

    public PdfStrategiesSubscription(PdfStrategiesActivity activity) {
        super(activity);
    }

    /**
     * The strategies belong to the manager's current contract, so there is nothing to show without one.
     */
    public boolean isActive() {
        PdfContractManager manager = PdfContractManager.getInstance();
        return manager != null && manager.getCurrentContract() != null;
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    public List<PdfStrategy> getStrategies() {
        return m_strategies;
    }

    public PdfStrategyRow getHeader() {
        return m_header;
    }

    public PdfStrategy getExpandedRow() {
        return m_expandedRow;
    }

    public void storeExpandedRow(PdfStrategy expandedRow) {
        m_expandedRow = expandedRow;
    }

    /** The expanded strategy's performance (its profit and loss over the underlying's prices) is asked for. */
    public void requestPerformance(PdfStrategy strategy) {
        PdfContractManager.getInstance().requestPdfForSymbols(strategy.getId(), PdfScannerType.type1, this);
    }

    /**
     * Drops the shown strategies and takes them again from the manager.
     */
    public void refresh() {
        m_loaded = false;
        m_strategies.clear();
        m_expandedRow = null;
        PdfContractManager.getInstance().setListener(this);
        load();
    }

    public void stop() {
        releaseListener();
    }

    /**
     * The strategies come with the manager's strategies reply; without one they are asked for,
     * on the user's forecast where the user changed the chart.
     */
    private void load() {
        PdfStrategiesReply reply = PdfContractManager.getInstance().getProbabilityData();
        if (reply == null) {
            PdfContractManager.getInstance().requestProbabilityForecast(this, false, MAX_STRATEGIES, true, PdfScannerType.type1);
            return;
        }
        m_strategies.clear();
        m_header = reply.findHeader();
        for (PdfStrategyRow row : reply.getRows()) {
            if (!row.isHeader()) {
                m_strategies.add(new PdfStrategy(row, false));
            }
        }
        m_loaded = true;
        PdfStrategiesActivity activity = activity();
        if (activity != null) {
            activity.onStrategiesLoaded();
            activity.hideLoading();
        }
    }

    @Override
    public boolean accepts(String type) {
        return PdfStrategiesReply.type.equals(type) || "PP".equals(type);
    }

    @Override
    public void update(String type) {
        PdfStrategiesActivity activity = activity();
        if ("PP".equals(type)) {
            if (activity != null) {
                activity.onPerformance();
            }
        } else {
            load();
        }
    }

    @Override
    public void handleMessage(String severity, String heading, Integer id, boolean temporary, MessageProxy msg) {
        PdfStrategiesActivity activity = activity();
        if (activity != null) {
            activity.onError();
        }
    }

    @Override
    public void onActivityBound(PdfStrategiesActivity activity) {
        PdfContractManager.getInstance().setListener(this);
    }

    @Override
    public void onActivityUnbound(PdfStrategiesActivity activity) {
        releaseListener();
    }

    @Override
    public void onSubscribe() {
        PdfContractManager.getInstance().setListener(this);
        if (!m_loaded) {
            load();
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
