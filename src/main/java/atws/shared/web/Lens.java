package atws.shared.web;

public class Lens {
}
