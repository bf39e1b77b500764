package atws.shared.columnchooser;

public class WebAppColumn<T> {
}
