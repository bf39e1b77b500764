package atws.shared.web;

public class WebRequests {
}
