package atws.shared.persistent;

public class PersistentCache {
}
