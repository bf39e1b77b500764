package app.tablekeys;

import atws.shared.ui.table.ExpandableHolder;

/**
 * Row that can return a stable key for the data in that row.
 */
public interface KeyedRow extends ExpandableHolder {

    /**
     * Return stable key used to identify the row.
     *
     * @return The key used in table
     */
    String getKey();

    /**
     * A selected row is the one marked for deletion on the edit screens.
     */
    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * Whether the edit screens drop the row when saved: a row marked for deletion is a selected one.
     */
    default boolean isDeleted() {
        return isSelected();
    }

    /**
     * Whether the row is shown; a row is, unless its class keeps a flag for it.
     */
    default boolean isVisible() {
        return true;
    }

    default void setVisible(boolean visible) {
    }

    /**
     * Whether the edit screens let the user select (check) the row; a row is not, unless its class says so.
     */
    default boolean isSelectable() {
        return false;
    }
}
