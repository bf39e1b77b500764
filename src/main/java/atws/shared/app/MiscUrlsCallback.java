package atws.shared.app;

public interface MiscUrlsCallback {
}
