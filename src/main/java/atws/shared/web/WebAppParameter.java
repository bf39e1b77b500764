package atws.shared.web;

public class WebAppParameter {
}
