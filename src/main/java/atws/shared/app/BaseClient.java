package atws.shared.app;

public class BaseClient {
}
