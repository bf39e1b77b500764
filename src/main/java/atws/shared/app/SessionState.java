package atws.shared.app;

public class SessionState {
}
