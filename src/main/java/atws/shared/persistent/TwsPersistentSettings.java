package atws.shared.persistent;

public class TwsPersistentSettings {
}
