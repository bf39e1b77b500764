package atws.shared.ui.table;

import app.model.BaseRow;

/**
 * Supplies display text for a row.
 */
public interface RowTextProvider {
    String getText(BaseRow r);
}
