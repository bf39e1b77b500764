package atws.shared.util;

public class DialogUtil {
}
