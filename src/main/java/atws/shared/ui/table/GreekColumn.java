/*
 * Defines table columns for the greek values delta, theta, gamma and vega, each of which reads one
 * market field from a Record. newColumnForType maps a GreekColumnType to its column wrapped with a
 * double comparator. createHolder builds cells that also publish the value as the view's
 * description.
 */
package atws.shared.ui.table;

import android.view.View;

import app.columnids.MarketField;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

public abstract class GreekColumn extends AbstractRecordColumn {

    /**
     * Shared width, read from resources once when the class is initialized.
     */
    public static final int columnWidth = AndroidResources.getInteger(ColumnIds.COLUMN_WIDTH);
    public String key;

    public GreekColumn(String description, String... key) {
        super(description, columnWidth, 5, ViewIds.CELL_LAYOUT, key);
        // Only the first key is kept for getKey; an empty key array throws
        // ArrayIndexOutOfBoundsException here.
        this.key = key[0];
    }

    public static TableColumn<? extends BaseRow> newColumnForType(GreekColumnType type) {

        switch (type) {
            case DELTA:
                // Every type sorts its values as doubles; the default branch returns null.
                return TableColumn.withComparator(new DeltaColumn(), ValueComparator.doubleComparator);
            case THETA:
                return TableColumn.withComparator(new ThetaColumn(), ValueComparator.doubleComparator);
            case GAMMA:
                return TableColumn.withComparator(new GammaColumn(), ValueComparator.doubleComparator);
            case VEGA:
                return TableColumn.withComparator(new VegaColumn(), ValueComparator.doubleComparator);
            default:
                return null;
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    public static class DeltaColumn extends GreekColumn {
        public DeltaColumn() {
            // The key is the localized column name, so getKey returns that string.
            super("q.delta", AndroidResources.getString(StringIds.DELTA));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.DELTA};
        }

        @Override
        public String extractText(ColumnDataSource source) {
            // The source must be a Record, or the cast throws.
            return ((Record) source).getDelta();
        }
    }

    public static class ThetaColumn extends GreekColumn {
        public ThetaColumn() {
            super("q.theta", AndroidResources.getString(StringIds.THETA));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.THETA};
        }

        @Override
        public String extractText(ColumnDataSource source) {
            return ((Record) source).getTheta();
        }
    }

    public static class GammaColumn extends GreekColumn {
        public GammaColumn() {
            super("q.gamma", AndroidResources.getString(StringIds.GAMMA));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.GAMMA};
        }

        @Override
        public String extractText(ColumnDataSource source) {
            return ((Record) source).getGamma();
        }
    }

    public static class VegaColumn extends GreekColumn {
        public VegaColumn() {
            super("q.vega", AndroidResources.getString(StringIds.VEGA));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.VEGA};
        }

        @Override
        public String extractText(ColumnDataSource source) {
            return ((Record) source).getVega();
        }
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new RecordCellHolder(view, getCellViewId(), getColumnWidth()) {

            @Override
            public String getRawValue(ColumnDataSource record) {
                // Each time a raw value is read, it also sets the cell view's description pair
                // from the same text, tagged GREEK_COLUMN.
                String text = GreekColumn.this.extractText(record);
                BaseUIUtil.setDescriptionPair(view, text, "GREEK_COLUMN");
                return text;
            }
        };
    }

    public enum GreekColumnType {DELTA, GAMMA, THETA, VEGA}
}
