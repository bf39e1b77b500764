package atws.activity.exercise;

import java.util.Collections;
import java.util.List;

import portfolio.Position;
import portfoliodata.ItemInfo;

/**
 * A row of the option exercise table: one option position of the option exercise portfolio.
 */
public class ExerciseRow extends rows.PortfolioRow {

    public ExerciseRow(Position position) {
        super(position);
    }

    /** A row without a position shows nothing to exercise. */
    public boolean isEmpty() {
        return getTarget() == null;
    }

    /** A row is disabled when its position carries the disabled flag. */
    public boolean isDisabled() {
        Position position = getTarget();
        return position != null && position.isDisabled();
    }

    /** An option position has no child rows. */
    @Override
    public List<ExerciseRow> getChildRows() {
        return Collections.emptyList();
    }

    @Override
    public ItemInfo getKey2() {
        // As in the portfolio table, a position of unknown code has no item info.
        Position position = getTarget();
        return position == null || position.isUnknownCode() ? null : new ItemInfo(position);
    }

    @Override
    public String toString() {
        return "ExerciseRow[position=" + getData2() + "]";
    }
}
