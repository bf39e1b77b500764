package atws.shared.util.accessibility;

public class ColumnSortAccessibilityDelegate {
}
