package atws.shared.app;

public class CrashHandler {
}
