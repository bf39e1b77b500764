package atws.shared.app;

public class SessionListeners {
}
