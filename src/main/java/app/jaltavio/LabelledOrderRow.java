/*
 * Notice row carrying a label and a dismiss listener for NoticeViewHolderFactory. It has no order
 * record or parent and reports itself selected, which puts it last and disabled in
 * JaltaVioTableModel.
 */
package app.jaltavio;

import app.belrelia.BelreLiaUi;

import atws.shared.ui.table.NoticeViewHolderFactory;

public class LabelledOrderRow extends LiveOrderRow implements NoticeViewHolderFactory.NoticeRow {

    public final String label;
    public final BelreLiaUi.ClarificationDismissListener orderType;

    public LabelledOrderRow(String label, BelreLiaUi.ClarificationDismissListener orderType) {
        super(null, null);
        this.label = label;
        this.orderType = orderType;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public BelreLiaUi.ClarificationDismissListener getDismissListener() {
        return orderType;
    }

    @Override
    public boolean isSelected() {
        return true;
    }
}
