package atws.shared.ui.table;

/**
 * Callbacks for a selectable element: enabled and checked state, plus select and deselect events.
 */
public interface SelectionCallbacks {

    boolean isEnabled();

    boolean isChecked();

    void onSelect();

    void onDeselect();
}
