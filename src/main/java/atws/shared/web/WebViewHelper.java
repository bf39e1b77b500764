package atws.shared.web;

public class WebViewHelper {
}
