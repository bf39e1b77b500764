package torvitec;

import app.model.BaseRow;
import atws.shared.torvitec.TorviTec;
import atws.shared.ui.table.ExpanderRowData;
import control.Record;
import portfoliodata.ItemInfo;

/**
 * Row of the recurring investments list: an investment and the market data record of its
 * contract, which is null until one is cached.
 */
public class TorviTecItem extends BaseRow<ExpanderRowData, ItemInfo> {
    private final TorviTec m_investment;
    private Record m_record;

    public TorviTecItem(TorviTec investment, Record record) {
        m_investment = investment;
        m_record = record;
    }

    public TorviTec getInvestment() {
        return m_investment;
    }

    public Record getRecord() {
        return m_record;
    }

    public void setRecord(Record record) {
        m_record = record;
    }
}
