package atws.shared.app;

public class LoginCancelTracker {
}
