package atws.shared.app;

public interface AuthUrlListener {
}
