package atws.shared.web;

public class FullscreenPolicy {
}
