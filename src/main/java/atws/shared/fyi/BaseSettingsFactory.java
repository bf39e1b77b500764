package atws.shared.fyi;

public class BaseSettingsFactory {
}
