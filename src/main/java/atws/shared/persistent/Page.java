package atws.shared.persistent;

public class Page {
}
