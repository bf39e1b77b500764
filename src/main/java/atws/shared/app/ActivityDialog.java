package atws.shared.app;

public class ActivityDialog {
}
