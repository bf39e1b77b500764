package atws.shared.persistent;

public class PersistentConfig {
}
