package calvetia;

import pdf.strategy.PdfStrategyRow;

/**
 * One row of the strategies list: a strategy row of the reply, or the expander shown under the
 * expanded strategy (expandable), which holds that strategy's row.
 */
public class PdfStrategy {
    private final PdfStrategyRow m_row;
    private final boolean m_expandable;

    public PdfStrategy(PdfStrategyRow row, boolean expandable) {
        m_row = row;
        m_expandable = expandable;
    }

    public PdfStrategyRow getRow() {
        return m_row;
    }

    public String getId() {
        return m_row.getRowId();
    }

    public boolean isExpandable() {
        return m_expandable;
    }
}
