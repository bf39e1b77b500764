package atws.shared.web;

public interface FullScreenHandler {
}
