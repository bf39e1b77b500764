package atws.shared.ui.table;

/**
 * Holders that keep an expanded or collapsed state for their row.
 */
public interface ExpandableHolder {

    boolean isExpanded();

    void setExpanded(boolean value);

    /** A selected row is marked on the edit screens (for deletion). */
    boolean isSelected();

    void setSelected(boolean selected);
}
