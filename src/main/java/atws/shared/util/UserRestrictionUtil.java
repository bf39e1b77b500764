package atws.shared.util;

public class UserRestrictionUtil {
}
