package atws.activity.exercise;

import android.view.View;

import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;

import app.model.BaseRow;

/**
 * The row column of the option exercise table: it spans the whole row and shows the row of a
 * disabled option position (one that can't be exercised) dimmed and not enabled.
 */
public class ExerciseRowColumn extends TableColumn<ExerciseRow> {

    /** The alpha of the row of a disabled position. */
    public static final float DISABLED_ROW_ALPHA = 0.5f;

    public ExerciseRowColumn() {
        // Like the other whole-row columns, its holder is made on the row view itself.
        setDynamic(false);
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new ExerciseRowHolder(rowView);
    }

    public static class ExerciseRowHolder extends ColumnHolder {
        private final View m_rowView;

        public ExerciseRowHolder(View rowView) {
            super(rowView);
            m_rowView = rowView;
        }

        @Override
        public void bindRow(BaseRow row) {
            if (m_rowView == null) {
                return;
            }
            // Header and empty rows are never disabled; a recycled row view is enabled again.
            boolean disabled = row instanceof ExerciseRow && ((ExerciseRow) row).isDisabled();
            m_rowView.setEnabled(!disabled);
            m_rowView.setAlpha(disabled ? DISABLED_ROW_ALPHA : 1f);
        }
    }
}
