/*
 * Groups four option greek columns (delta, theta, gamma and vega) under one abstract base whose
 * title is the first header string passed in. The static liveColumn and previewColumn factories
 * map a GreekColumnType to the matching nested subclass, keyed "p.<greek>" or "pp.<greek>" and
 * wrapped with forPortfolio or forPosition. Each subclass names one market field and its record
 * getter. The shared holder draws pips, binds the row, and tags the view with GREEK_COLUMN.
 */
package app.columns;

import android.view.View;
import android.widget.TextView;

import app.ids.StringIds;
import app.ids.ColumnIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.columnids.MarketField;
import atws.shared.ui.table.ColumnBase;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.ColoredTextViewHolder;
import atws.shared.ui.table.GreekColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import portfolio.Position;

public abstract class GreekValueColumn extends PortfolioColumn {

    /**
     * Delta variant: record-based positions show Record.getDelta, and other positions show what
     * getPortfolioValue returns.
     */
    public static class DeltaColumn extends GreekValueColumn {
        public DeltaColumn(String key) {
            super(key, AndroidResources.getString(StringIds.delta));
        }

        @Override
        public String getPortfolioValue(Position portfolio) {
            return portfolio.getCostBasis();
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.DELTA};
        }

        @Override
        public String getRecordValue(Record record) {
            return record.getDelta();
        }
    }

    /**
     * Gamma variant, tied to the GAMMA market field and Record.getGamma.
     */
    public static class GammaColumn extends GreekValueColumn {

        public GammaColumn(String key) {
            super(key, AndroidResources.getString(StringIds.gamma));
        }

        @Override
        public String getPortfolioValue(Position portfolio) {
            return portfolio.getAccountNote();
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.GAMMA};
        }

        @Override
        public String getRecordValue(Record record) {
            return record.getGamma();
        }
    }

    /**
     * Theta variant, tied to the THETA market field and Record.getTheta.
     */
    public static class ThetaColumn extends GreekValueColumn {
        public ThetaColumn(String key) {
            super(key, AndroidResources.getString(StringIds.theta));
        }

        @Override
        public String getPortfolioValue(Position portfolio) {
            return portfolio.getClosePrice();
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.THETA};
        }

        @Override
        public String getRecordValue(Record record) {
            return record.getTheta();
        }
    }

    /**
     * Vega variant, tied to the VEGA market field and Record.getVega.
     */
    public static class VegaColumn extends GreekValueColumn {
        public VegaColumn(String key) {
            super(key, AndroidResources.getString(StringIds.vega));
        }

        @Override
        public String getPortfolioValue(Position portfolio) {
            return portfolio.getRegion();
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketField.VEGA};
        }

        @Override
        public String getRecordValue(Record record) {
            return record.getVega();
        }
    }

    /**
     * Every greek column, live or preview, gets this one id, because the constructor passes
     * columnId for all four subclasses.
     */
    public static final int columnId = AndroidResources.getInteger(ColumnIds.live_greek);

    /**
     * Keeps the first title string, so getTitle returns the same text that was given as the
     * header.
     */
    public String label;

    public GreekValueColumn(String key, String... title) {
        super(key, columnId, ViewIds.numeric_cell, title);
        // title must hold at least one element, since an empty varargs call throws
        // ArrayIndexOutOfBoundsException here; each nested subclass passes exactly one.
        label = title[0];
    }

    /**
     * Returns null for any constant other than the four handled, so callers must check the result.
     * A null columnType throws NullPointerException at the switch, as Java does for a switch on a
     * null enum.
     */
    public static ColumnBase<? extends BaseRow> liveColumn(GreekColumn.GreekColumnType columnType) {
        switch (columnType) {
            case DELTA:
                return ColumnBase.forPortfolio(new DeltaColumn("p.delta"));
            case THETA:
                return ColumnBase.forPortfolio(new ThetaColumn("p.theta"));
            case GAMMA:
                return ColumnBase.forPortfolio(new GammaColumn("p.gamma"));
            case VEGA:
                return ColumnBase.forPortfolio(new VegaColumn("p.vega"));
            default:
                return null;
        }
    }

    /**
     * Same mapping as liveColumn, but with "pp." keys and forPosition wrapping; the column id is
     * still columnId.
     */
    public static ColumnBase<? extends BaseRow> previewColumn(GreekColumn.GreekColumnType columnType) {
        switch (columnType) {
            case DELTA:
                return ColumnBase.forPosition(new DeltaColumn("pp.delta"));
            case THETA:
                return ColumnBase.forPosition(new ThetaColumn("pp.theta"));
            case GAMMA:
                return ColumnBase.forPosition(new GammaColumn("pp.gamma"));
            case VEGA:
                return ColumnBase.forPosition(new VegaColumn("pp.vega"));
            default:
                return null;
        }
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, getCellViewId(), getGravity()) {
            @Override
            public void bindValue(BaseRow row, int jitter) {
                TextView tv = getTextView();
                // Pips use the cell text of the row's position, or empty text when the row is not
                // an unselected AccountSummary.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), tv, getCellText(row));
                super.bindValue(row, jitter);
            }

            @Override
            public String formatCell(Position p) {
                String result = getDisplayText(p);
                // All four greeks share the GREEK_COLUMN tag, so the tag alone does not show which
                // greek set the text.
                BaseUIUtil.setDescriptionPair(v, result, "GREEK_COLUMN");
                return result;
            }
        };
    }

}
