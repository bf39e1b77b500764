package atws.shared.util;

public class ParamRunnable<T> {
}
