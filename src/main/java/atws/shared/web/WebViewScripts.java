package atws.shared.web;

public class WebViewScripts {
}
