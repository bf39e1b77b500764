package atws.shared.app;

public class FailoverHelper {
}
