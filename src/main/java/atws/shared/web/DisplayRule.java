package atws.shared.web;

public class DisplayRule {
}
