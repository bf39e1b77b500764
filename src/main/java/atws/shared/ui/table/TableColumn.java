package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import app.model.BaseRow;
import app.sorting.ValueComparator;

/**
 * One column of a table: its id, width (percent of the table width), gravity, header titles, the
 * cell view it binds and the comparator that sorts by it. Cells are made by createHolder.
 */
public abstract class TableColumn<RowType extends BaseRow> {

    /**
     * A column whose header spans the headers of the next columns.
     */
    public interface SpanColumn {
        int getSpan();
    }

    private final String m_id;
    private final int m_widthPercent;
    private final int m_titleGravity;
    private final int m_gravity;
    private int m_cellViewId;
    private String[] m_titles;
    private ValueComparator m_comparator;
    private int m_cellLayoutId;
    private int m_headerLayoutId;
    /** No cell reads it yet; it keeps what the column set. */
    private cells.CellStyle m_cellStyle = cells.CellStyle.DEFAULT;
    private int m_headerTextId = R.id.header_text;
    private int m_headerId = -1;
    private int m_fixedWidth;
    private boolean m_dynamic = true;
    private boolean m_partition;
    private Boolean m_sortAscending;
    private int m_expandedLevel;
    private TextView m_headerView;

    public TableColumn(String id, int widthPercent, int gravity, int cellViewId, String... titles) {
        this(id, widthPercent, gravity, gravity, cellViewId, titles);
    }

    /** A single column that fills the row, as tables of one row holder use it. */
    public TableColumn() {
        this(100, Gravity.START, -1);
    }

    public TableColumn(int widthPercent, int gravity, int cellViewId, String... titles) {
        this("no", widthPercent, gravity, cellViewId, titles);
    }

    public TableColumn(String id, int widthPercent, int titleGravity, int gravity, int cellViewId, String... titles) {
        m_id = id;
        m_widthPercent = widthPercent;
        m_titleGravity = titleGravity;
        m_gravity = gravity;
        m_cellViewId = cellViewId;
        m_titles = titles == null ? new String[0] : titles;
        m_cellLayoutId = R.layout.table_cell;
        m_headerLayoutId = R.layout.table_header_cell;
    }

    // ---- factories: each returns the column it was given, so they can wrap a constructor call

    public static <C extends TableColumn> C withComparator(C column, ValueComparator comparator) {
        column.setComparator(comparator);
        return column;
    }

    /** A column of the plain (portfolio, live) table. */
    public static <C extends TableColumn> C forPortfolio(C column) {
        column.setPartition(false);
        return column;
    }

    /** A column of the partitioned (position, preview) table. */
    public static <C extends TableColumn> C forPosition(C column) {
        column.setPartition(true);
        return column;
    }

    public boolean isPartition() {
        return m_partition;
    }

    public void setPartition(boolean partition) {
        m_partition = partition;
    }

    // ---- identity and titles

    public String getColumnId() {
        return m_id;
    }

    /** The id plus the expansion level, so the key changes when the column expands or collapses. */
    public String getKey() {
        return m_id + ":" + m_expandedLevel;
    }

    public String getWebAppId() {
        return null;
    }

    /** The title of the current expansion level: an expandable column has one title per level. */
    public String getTitle() {
        return m_titles.length > 0 ? m_titles[Math.min(m_expandedLevel, m_titles.length - 1)] : "";
    }

    public String[] getTitles() {
        return m_titles;
    }

    /** The name of the column as users see it; by default its title. */
    public String getName() {
        return getTitle();
    }

    public String getShortTitle() {
        return getTitle();
    }

    public String getDescription() {
        return getColumnId() + ".header";
    }

    // ---- geometry

    /** The width of the column in percent of the table width. */
    public int getColumnWidth() {
        return m_widthPercent;
    }

    public int getGravity() {
        return m_gravity;
    }

    public int getTitleGravity() {
        return m_titleGravity;
    }

    /** Pixels the column takes besides its weight. */
    public int getFixedWidth() {
        return m_fixedWidth;
    }

    public void setFixedWidth(int fixedWidth) {
        m_fixedWidth = fixedWidth;
    }

    /** Dynamic columns are laid out in the expanded cells container, the others in the fixed row. */
    public boolean isDynamic() {
        return m_dynamic;
    }

    public void setDynamic(boolean dynamic) {
        m_dynamic = dynamic;
    }

    public boolean useMinWidth() {
        return false;
    }

    public boolean isClickable() {
        return false;
    }

    // ---- expansion: an expandable column shows more or less of its content by level

    /** A column with a title for each level (ask/bid, market cap/P-E) expands through them. */
    public boolean isExpandable() {
        return m_titles.length > 1;
    }

    public int getExpandedLevel() {
        return m_expandedLevel;
    }

    public void setExpandedLevel(int level) {
        m_expandedLevel = level;
    }

    /** Shows the current expansion level on the header. */
    public void applyExpansion() {
        if (m_headerView != null) {
            setupTextView(m_headerView);
        }
    }

    // ---- views and layouts

    public int getCellViewId() {
        return m_cellViewId;
    }

    public void setCellViewId(int cellViewId) {
        m_cellViewId = cellViewId;
    }

    public void setCellLayout(int layoutId) {
        m_cellLayoutId = layoutId;
    }

    public int getLayoutId() {
        return m_cellLayoutId;
    }

    public int getHeaderLayoutId() {
        return m_headerLayoutId;
    }

    public void setHeaderLayout(int headerLayoutId) {
        m_headerLayoutId = headerLayoutId;
    }

    public cells.CellStyle getCellStyle() {
        return m_cellStyle;
    }

    public void setCellStyle(cells.CellStyle cellStyle) {
        m_cellStyle = cellStyle;
    }

    public int getHeaderTextId() {
        return m_headerTextId;
    }

    public void setHeaderTextId(int headerTextId) {
        m_headerTextId = headerTextId;
    }

    /** The id of a header view of the screen for a fixed (not dynamic) column, -1 for none. */
    public int getHeaderId() {
        return m_headerId;
    }

    public void setHeaderId(int headerId) {
        m_headerId = headerId;
    }

    public TextView getHeaderView() {
        return m_headerView;
    }

    public void setHeaderView(TextView headerView) {
        m_headerView = headerView;
        if (headerView != null) {
            setupTextView(headerView);
        }
    }

    /** Replaces the titles of the column by one title, shown at once on a bound header view. */
    public void setHeader(String title) {
        m_titles = new String[]{title};
        setupTextView(m_headerView);
    }

    /** Puts the title and gravity of this column on its header view. */
    public void setupTextView(TextView view) {
        if (view != null) {
            view.setText(getTitle());
            if (getTitleGravity() != Integer.MAX_VALUE) {
                view.setGravity(getTitleGravity() | Gravity.CENTER_VERTICAL);
            }
        }
    }

    // ---- values and sorting

    public Integer[] getFieldIds() {
        return new Integer[0];
    }

    /** The value of the row in this column, compared by the comparator when sorting. */
    public Object getValue(RowType row) {
        return null;
    }

    public ValueComparator getComparator() {
        return m_comparator;
    }

    public void setComparator(ValueComparator comparator) {
        m_comparator = comparator;
    }

    public boolean isSortable() {
        return m_comparator != null;
    }

    public boolean isSorted() {
        return m_sortAscending != null;
    }

    public Boolean getSortAscending() {
        return m_sortAscending;
    }

    public void setSorted(Boolean ascending) {
        m_sortAscending = ascending;
    }

    public void clearSort() {
        m_sortAscending = null;
    }

    /**
     * The holder of the cell of this column in the row view, as the table adapters ask for it;
     * webApp tells that the layout holds web-app columns, which columns bound to web-app data use.
     */
    public ColumnHolder createHolder(View rowView, boolean webApp) {
        return createHolder(rowView);
    }

    /** The holder of the cell of this column in the row view. */
    public abstract ColumnHolder createHolder(View rowView);

    @Override
    public String toString() {
        return "TableColumn[id=" + m_id + "; width=" + m_widthPercent + "]";
    }
}
