package atws.shared.util;

public class ThemeUtils {
}
