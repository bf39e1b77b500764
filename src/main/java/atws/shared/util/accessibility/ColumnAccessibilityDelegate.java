package atws.shared.util.accessibility;

public class ColumnAccessibilityDelegate {
}
