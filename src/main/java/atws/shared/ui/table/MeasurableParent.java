package atws.shared.ui.table;

/**
 * A layout that remembers the width measure spec it was last measured with, so fixed-width cells
 * can size themselves from it.
 */
public interface MeasurableParent {
    int getWidthSpec();
}
