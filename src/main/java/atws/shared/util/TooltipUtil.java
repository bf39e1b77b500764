package atws.shared.util;

public class TooltipUtil {
}
