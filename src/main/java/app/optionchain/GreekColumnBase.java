/*
 * Groups the four greek columns of the option chain. The abstract getValue chooses the string each
 * subclass shows, and the shared holder from createHolder writes it as one line in fgColor. create
 * and createForType map a GreekColumnType to one of the nested subclasses, wrap it with
 * TableColumn.forPortfolio and set the text-cell layout. Each subclass fixes its own column id,
 * header string and single market field id.
 */
package app.optionchain;

import android.view.View;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.columnids.MarketField;
import app.events.ColorResolver;
import app.events.OptionChainIntents;
import app.model.BaseRow;
import app.text.CommonUtils2;

public abstract class GreekColumnBase extends OptionChainColumn {
    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);

    /**
     * Returns the text for one row and one side, where the boolean is the callSide flag handed
     * over by the holder. A null return is shown as empty text.
     */
    public abstract String getValue(OptionChainRow optionChainRow, boolean z);

    public static TableColumn<? extends BaseRow> create(GreekColumn.GreekColumnType type) {
        TableColumn column = createForType(type, sideColumnWeight);
        column.setCellLayout(R.layout.option_chain_text_cell);
        return column;
    }

    /**
     * The weight is a parameter so that a direct caller can size a greek column differently from
     * the side weight that create() passes.
     */
    public static TableColumn<? extends BaseRow> createForType(GreekColumn.GreekColumnType type, int columnWeigth) {
        switch (type) {
            case DELTA:
                return TableColumn.forPortfolio(new DeltaColumn(columnWeigth));
            case THETA:
                return TableColumn.forPortfolio(new ThetaColumn(columnWeigth));
            case GAMMA:
                return TableColumn.forPortfolio(new GammaColumn(columnWeigth));
            case VEGA:
                return TableColumn.forPortfolio(new VegaColumn(columnWeigth));
            default:
                // Only DELTA, THETA, GAMMA and VEGA produce a column; for any other type, callers
                // get null and must handle it.
                return null;
        }
    }

    public GreekColumnBase(String columnId, int columnWeight, int alignment, int preferredNumLines, String... headers) {
        super(columnId, columnWeight, alignment, preferredNumLines, headers);
        // Runs for every subclass, so each greek column gets the text-cell layout as soon as it is
        // built.
        initCells();
    }

    public static class DeltaColumn extends GreekColumnBase {
        public DeltaColumn(int columnWeight) {
            super("oc.delta", columnWeight, 8388613, 0, AndroidResources.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.DELTA};
        }

        @Override
        public String getValue(OptionChainRow row, boolean callSide) {
            // The delta column's cell text comes from row.getImpliedVol for the side, while the
            // field it lists is MarketField.DELTA.
            return row.getImpliedVol(callSide);
        }
    }

    public static class ThetaColumn extends GreekColumnBase {
        public ThetaColumn(int columnWeight) {
            super("oc.theta", columnWeight, 8388613, 0, AndroidResources.getString(R.string.THETA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.THETA};
        }

        @Override
        public String getValue(OptionChainRow row, boolean callSide) {
            // The theta column's cell text comes from row.getLow for the side.
            return row.getLow(callSide);
        }
    }

    public static class GammaColumn extends GreekColumnBase {
        public GammaColumn(int columnWeight) {
            super("oc.gamma", columnWeight, 8388613, 0, AndroidResources.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.GAMMA};
        }

        @Override
        public String getValue(OptionChainRow row, boolean callSide) {
            // The gamma column's cell text comes from row.getDelta for the side.
            return row.getDelta(callSide);
        }
    }

    public static class VegaColumn extends GreekColumnBase {
        public VegaColumn(int columnWeight) {
            super("oc.vega", columnWeight, 8388613, 0, AndroidResources.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.VEGA};
        }

        @Override
        public String getValue(OptionChainRow row, boolean callSide) {
            // The vega column's cell text comes from row.getChange for the side.
            return row.getChange(callSide);
        }
    }

    @Override
    public ColumnHolder createHolder(final View cellView, final boolean callSide, final ColorResolver resolver) {
        return new OptionChainRowHolder(cellView, callSide, resolver) {
            @Override
            public void setRowColors(OptionChainRow row, int fgColor, int factColor) {
                // nullToEmpty is applied before the value is used for both the accessibility
                // description and the cell text.
                String value = CommonUtils2.nullToEmpty(GreekColumnBase.this.getValue(row, callSide));
                BaseUIUtil.setDescriptionPair(cellView, value, "OPTION_CHAIN_GREEK_COLUMN");
                this.primaryText.setText(value);
                // Greek cells have no buy or sell highlight and no second line; the text always
                // takes fgColor.
                this.primaryText.setTextColor(fgColor);
                OptionChainIntents.colorizeRow(row, callSide, cellView, resolver);
            }
        };
    }
}
