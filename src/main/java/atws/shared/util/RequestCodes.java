package atws.shared.util;

public class RequestCodes {
}
