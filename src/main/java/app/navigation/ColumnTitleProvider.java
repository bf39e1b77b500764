/*
 * Gives a column's full and short title by column id and ColumnFlag.
 */
package app.navigation;

import atws.shared.columnchooser.ColumnFlag;

public interface ColumnTitleProvider {

    String getColumnShortTitle(int columnId, ColumnFlag columnFlag);

    String getColumnTitle(int columnId, ColumnFlag columnFlag);
}
