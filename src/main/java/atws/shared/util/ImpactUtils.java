package atws.shared.util;

public class ImpactUtils {
}
