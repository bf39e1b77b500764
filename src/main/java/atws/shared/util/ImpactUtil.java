package atws.shared.util;

public class ImpactUtil {
}
