package atws.shared.columnchooser;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.model.BaseRow;
import app.navigation.ColumnTitleProvider;
import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;
import column.WebAppColumnsDescriptorWrapper;
import column.WebColumnOptionData;
import control.ColumnDataSource;

/**
 * A table column described by the web-app columns descriptor: its titles, alignment, fields and
 * options come from the descriptor entry of its key, its width from the defaults of the layout type.
 */
public class WebAppColumn<T extends BaseRow> extends TableColumn<T> {
    private static final int DEFAULT_WIDTH_PERCENT = 20;

    private final String m_key;
    private final WebAppColumnsDescriptorWrapper.ColumnDescriptor m_descriptor;
    private boolean m_pinned;

    public WebAppColumn(String key, LayoutType layoutType) {
        this(key, layoutType, findDescriptor(key));
    }

    private WebAppColumn(String key, LayoutType layoutType, WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor) {
        super(key, widthPercent(key, layoutType), gravity(descriptor), gravity(descriptor), R.id.cell_value, titles(descriptor, key));
        m_key = key;
        m_descriptor = descriptor;
    }

    private static WebAppColumnsDescriptorWrapper.ColumnDescriptor findDescriptor(String key) {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        return wrapper != null ? wrapper.getColumns().get(key) : null;
    }

    private static int widthPercent(String key, LayoutType layoutType) {
        String type = layoutType != null ? ColumnChooserDefaults.getTypeAliases().get(layoutType.getId()) : null;
        Map<String, Integer> widths = type != null ? ColumnChooserDefaults.getColumnsByType().get(type) : null;
        Integer width = widths != null ? widths.get(key) : null;
        return width != null ? width : DEFAULT_WIDTH_PERCENT;
    }

    // Integer.MAX_VALUE means no alignment rule: the cell views keep their own gravity
    private static int gravity(WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor) {
        return descriptor != null ? descriptor.getGravity() : Integer.MAX_VALUE;
    }

    private static String[] titles(WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor, String key) {
        if (descriptor == null) {
            return new String[]{key};
        }
        List<String> shortNames = descriptor.getShortNames();
        int count = shortNames != null ? shortNames.size() : 0;
        String[] titles = new String[count + 1];
        titles[0] = descriptor.getDisplayName();
        for (int i = 0; i < count; i++) {
            titles[i + 1] = shortNames.get(i);
        }
        return titles;
    }

    public static boolean containsWebApp(List<? extends TableColumn> columns) {
        for (TableColumn column : columns) {
            if (column instanceof WebAppColumn) {
                return true;
            }
        }
        return false;
    }

    /** Whether the columns hold a trade-execution web-app column (their ids end with "_T"). */
    public static boolean hasWebTeColumn(List<? extends TableColumn> columns) {
        for (TableColumn column : columns) {
            if (column instanceof WebAppColumn && column.getColumnId().endsWith("_T")) {
                return true;
            }
        }
        return false;
    }

    public WebAppColumnsDescriptorWrapper.ColumnDescriptor getDescriptor() {
        return m_descriptor;
    }

    @Override
    public String getWebAppId() {
        return m_key;
    }

    /** Without a descriptor entry the column has no data: it shows as not available. */
    public boolean isNotAvailable() {
        return m_descriptor == null;
    }

    /** The side a tap on the column's cell takes in the option chain: buy on the ask, else sell. */
    public boolean isCall() {
        return highlightsBuySide();
    }

    /** Whether the user pinned the column to the start of the row; no setting carries it yet. */
    public boolean isPinned() {
        return m_pinned;
    }

    /** The instrument column stays fixed at the start of the row. */
    public boolean isFixed() {
        return ColumnChooserDefaults.isInstrumentDescriptor(m_descriptor);
    }

    public boolean isMultiLine() {
        return m_descriptor != null && m_descriptor.getFields().size() > 1;
    }

    public boolean isAbsSortEnabled() {
        return m_descriptor != null && WebColumnOptionData.hasOption(m_descriptor.getOptions(), WebColumnOptionData.Type.SERVER_ABS_SORTING);
    }

    /** A chosen buy side is shown on the ask column, where buying takes place. */
    public boolean highlightsBuySide() {
        return m_key.contains("ASK");
    }

    /** A chosen sell side is shown on the bid column, where selling takes place. */
    public boolean highlightsSellSide() {
        return m_key.contains("BID");
    }

    public String getSortField() {
        return m_descriptor != null ? m_descriptor.getServerSortKey() : null;
    }

    /** The legacy column id that the descriptor maps to this column, null when none does. */
    public String getLegacySortField() {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        if (wrapper != null) {
            for (Map.Entry<String, String> entry : wrapper.legacyKeys.entrySet()) {
                if (m_key.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /** The fix tags of the column's fields: the indexes of the model values it shows. */
    public int[] getWebAppModelIndexes() {
        if (m_descriptor == null) {
            return new int[0];
        }
        List<WebAppColumnsDescriptorWrapper.FieldDescriptor> fields = m_descriptor.getFields();
        int[] indexes = new int[fields.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = fields.get(i).getFixTag();
        }
        return indexes;
    }

    public String getValue(BaseRow row, int fixTag, ColumnFlag rowFilter) {
        return row instanceof ColumnTitleProvider ? ((ColumnTitleProvider) row).getColumnShortTitle(fixTag, rowFilter) : null;
    }

    /** The full texts of the column's regular fields, joined by spaces. */
    public String getDescription(BaseRow row, ColumnFlag rowFilter) {
        if (!(row instanceof ColumnTitleProvider) || m_descriptor == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (WebAppColumnsDescriptorWrapper.FieldDescriptor field : m_descriptor.getRegularFields()) {
            String text = ((ColumnTitleProvider) row).getColumnTitle(field.getFixTag(), rowFilter);
            if (text != null && !text.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    public String getDataValue(ColumnDataSource dataSource, int fixTag) {
        return dataSource != null ? dataSource.getFieldValue(fixTag) : null;
    }

    public void applyLabel(TextView label) {
        label.setText(getTitle());
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        boolean fraction = m_descriptor != null
                && m_descriptor.getDisplayRules().contains(WebAppColumnsDescriptorWrapper.DisplayRules.FRACTIONAL);
        return new PlainViewHolder(this, rowView, getCellViewId(), getColumnWidth(), fraction);
    }
}
