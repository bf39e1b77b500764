/*
 * Defines the position column, whose cells use their own layout and carry an extra exercise label
 * view next to the value. Both record and position rows show an alternate id. Position details are
 * added to the subscribed fields only while that feature is enabled. On each bind the holder first
 * runs the inherited binding, then computes a label and passes it to OptionExerciseUtil for the
 * exercise view: the record's tooltip text for record-based positions, the access label otherwise.
 * Colouring comes only from the sign of the cell text, with background and dynamic colouring
 * switched off.
 */
package app.columns;

import android.view.View;

import atws.shared.ui.table.ColumnBase;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;

import app.columnids.MarketField;
import control.Control;
import control.Record;
import app.ids.ColumnIds;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import portfolio.Position;
import app.resources.AndroidResources;

public class PositionColumn extends PortfolioColumn {
    public static final int POSITION_RES = AndroidResources.getInteger(ColumnIds.POSITION_COLUMN);
    public static final int POSITION_PP_RES = AndroidResources.getInteger(ColumnIds.POSITION_COLUMN_PP);

    public PositionColumn(String id, int priority) {
        super(id, priority, ViewIds.POSITION_TEXT, new String[]{AndroidResources.getString(StringIds.QTY)});
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(StringIds.POSITION);
    }

    @Override
    public Integer[] getFieldIds() {
        // The feature check runs on every call, so the field list follows the currently allowed
        // features rather than those in force at construction.
        return Control.getInstance().getAllowedFeatures().positionDetailsEnabled()
                ? new Integer[]{MarketField.POSITION, MarketField.POSITION_DETAILS}
                : new Integer[]{MarketField.POSITION};
    }

    public static ColumnBase<? extends BaseRow> createPositionColumn() {
        return ColumnBase.forPortfolio(new PositionColumn("p.pos", POSITION_RES));
    }

    public static ColumnBase<? extends BaseRow> createPositionPriorColumn() {
        return ColumnBase.forPosition(new PositionColumn("pp.pos", POSITION_PP_RES));
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getAlternateId();
    }

    @Override
    public String getPortfolioValue(Position p) {
        return p.getAlternateId();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View row) {
        // The exercise view is looked up once per holder and captured by the anonymous class, so
        // every later bind of this holder reuses that same view.
        View exerciseView = row.findViewById(ViewIds.EXERCISE_LABEL);
        return new PortfolioCellHolder(row, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position p) {
                String cellValue = PositionColumn.this.getDisplayText(p);
                BaseUIUtil.setDescriptionPair(row, cellValue, "POSITION_COLUMN");
                return cellValue;
            }

            public final String exerciseText(Position p) {
                // The label starts empty, so a record-based position whose record is null yields
                // an empty string rather than null.
                String label = "";
                if (p.isRecordBased()) {
                    Record r = p.getRecord();
                    if (r != null) {
                        label = r.getTooltipText();
                    }
                }else {
                    label = p.getAccessLabel();
                }
                return label;
            }

            @Override
            public void bind(int vs, BaseRow row) {
                // Value binding runs first; the exercise label is refreshed afterwards from the
                // same row.
                super.bind(vs, row);
                Position p = PortfolioColumn.getPortfolioRow(row);
                String accessLabel = exerciseText(p);
                OptionExerciseUtil.showIfEnabled(exerciseView, accessLabel);
            }

            @Override
            public int getValueState(BaseRow data) {
                // The colour follows the sign of the displayed text, with the row's default colour
                // passed as the fallback.
                return BaseUIUtil.getSignColor(getCellText(data), getDefaultColor(data));
            }

            @Override
            public boolean useBackgroundColor() {
                return false;
            }

            @Override
            public boolean useDynamicColor() {
                return false;
            }

            @Override
            public boolean isTextValid() {
                return true;
            }
        };
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.POSITION_CELL;
    }

}
