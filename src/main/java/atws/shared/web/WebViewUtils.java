package atws.shared.web;

public class WebViewUtils {
}
