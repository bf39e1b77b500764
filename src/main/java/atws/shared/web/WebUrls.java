package atws.shared.web;

public class WebUrls {
}
