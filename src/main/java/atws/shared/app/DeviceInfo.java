package atws.shared.app;

public class DeviceInfo {
}
