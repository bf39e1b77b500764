package atws.shared.persistent;

public class GlobalPersistentStorage {
}
