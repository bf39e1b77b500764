package calvetia;

import app.calvetia.PdfContractManager;
import atws.app.R;
import pdf.strategy.PdfPerformanceDetailsReply;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import atws.activity.pdf.PdfStrategiesActivity;
import atws.shared.ui.table.ExpanderRowData;

import pdf.strategy.PdfStrategyRow;

/**
 * Lists the subscription's strategies; the expanded strategy is followed by its expander row,
 * which shows the expanded row data.
 */
public class PdfStrategiesAdapter extends BaseAdapter {
    private final PdfStrategiesActivity m_activity;
    private final PdfStrategiesSubscription m_subscription;
    private final List<PdfStrategy> m_expandedRows = new ArrayList<PdfStrategy>();
    private final List<PdfStrategy> m_items = new ArrayList<PdfStrategy>();
    private ExpanderRowData m_rowData;

    public PdfStrategiesAdapter(PdfStrategiesActivity activity, PdfStrategiesSubscription subscription) {
        m_activity = activity;
        m_subscription = subscription;
        rebuild();
    }

    private void rebuild() {
        m_items.clear();
        for (PdfStrategy strategy : m_subscription.getStrategies()) {
            m_items.add(strategy);
            if (m_expandedRows.contains(strategy)) {
                m_items.add(new PdfStrategy(strategy.getRow(), true));
            }
        }
        notifyDataSetChanged();
    }

    public List<PdfStrategy> getExpandedRows() {
        return m_expandedRows;
    }

    public PdfStrategy getExpandedRow() {
        return m_expandedRows.get(0);
    }

    public void setExpandedRow(PdfStrategy expandedRow) {
        m_expandedRows.clear();
        if (expandedRow != null) {
            m_expandedRows.add(expandedRow);
            m_subscription.requestPerformance(expandedRow);
        }
        m_rowData = null;
        rebuild();
    }

    public void collapseAll() {
        setExpandedRow(null);
    }

    /**
     * Expands the strategy at the position, or collapses it when it is the expanded one.
     */
    public void toggle(int position) {
        PdfStrategy strategy = m_items.get(position);
        setExpandedRow(m_expandedRows.contains(strategy) ? null : strategy);
    }

    public void updateRowData(ExpanderRowData data) {
        m_rowData = data;
        notifyDataSetChanged();
    }

    /** The strategy's performance as the manager's performance reply gives it: the profit or loss at each price of the underlying. */
    private String performance(PdfStrategy strategy) {
        PdfPerformanceDetailsReply performance = PdfContractManager.getInstance().getStatusInfo();
        if (performance == null || !strategy.getId().equals(performance.getStrategiesId())) {
            return m_rowData != null ? m_rowData.getChartPaint().getMessage() : ExpanderRowData.LOADING_TEXT;
        }
        StringBuilder text = new StringBuilder(m_activity.getString(R.string.PERFORMANCE));
        for (PdfPerformanceDetailsReply.PerformancePoint point : performance.getPoints()) {
            text.append('\n').append(point.getX()).append(": ").append(point.getY());
        }
        return text.toString();
    }

    @Override
    public int getCount() {
        return m_items.size();
    }

    @Override
    public Object getItem(int position) {
        return m_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(m_activity);
        PdfStrategy strategy = m_items.get(position);
        if (strategy.isExpandable()) {
            view.setText(performance(strategy));
        } else {
            StringBuilder text = new StringBuilder();
            for (PdfStrategyRow.StrategyCell cell : strategy.getRow().getCells()) {
                if (text.length() > 0) {
                    text.append("  ");
                }
                text.append(cell.getValue());
            }
            view.setText(text);
        }
        return view;
    }
}
