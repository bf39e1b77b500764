package atws.shared.web;

public class WebAppRules {
}
