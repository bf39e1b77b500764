package atws.shared.fyi;

public class FyiHtmlLoadTask {
}
