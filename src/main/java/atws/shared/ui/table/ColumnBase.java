package atws.shared.ui.table;

import app.model.BaseRow;

/**
 * Base of the columns of the market data, portfolio and order tables; the factories of
 * TableColumn (withComparator, forPortfolio, forPosition) apply to it.
 */
public abstract class ColumnBase<RowType extends BaseRow> extends TableColumn<RowType> {

    /**
     * Marks a column that takes its cell options from the column itself.
     */
    public interface ColumnOptions {
        int getPriority();
    }

    private int m_iconId;
    private int m_iconResId;
    private int m_labelId;

    /** A single column that fills the row, as binders of one row holder use it. */
    public ColumnBase() {
        super();
    }

    public ColumnBase(String id, int widthPercent, int gravity, int cellViewId, String... titles) {
        super(id, widthPercent, gravity, cellViewId, titles);
    }

    public ColumnBase(int widthPercent, int gravity, int cellViewId, String... titles) {
        super(widthPercent, gravity, cellViewId, titles);
    }

    public ColumnBase(String id, int widthPercent, int titleGravity, int gravity, int cellViewId, String... titles) {
        super(id, widthPercent, titleGravity, gravity, cellViewId, titles);
    }

    /** The id of the icon view in the cell. */
    public void setIconId(int iconId) {
        m_iconId = iconId;
    }

    /** The layout of the icon shown in the cell. */
    public int getIconResId() {
        return m_iconResId;
    }

    public void setIconResId(int iconResId) {
        m_iconResId = iconResId;
    }

    /** The id of the label view in the cell. */
    public void setLabelId(int labelId) {
        m_labelId = labelId;
    }
}
