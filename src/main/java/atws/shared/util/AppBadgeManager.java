package atws.shared.util;

public class AppBadgeManager {
}
