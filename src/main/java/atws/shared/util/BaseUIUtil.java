package atws.shared.util;

public class BaseUIUtil {
}
