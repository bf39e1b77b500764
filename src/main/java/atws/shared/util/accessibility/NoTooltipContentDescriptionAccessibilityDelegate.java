package atws.shared.util.accessibility;

public class NoTooltipContentDescriptionAccessibilityDelegate {
}
