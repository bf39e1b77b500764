package atws.shared.fyi;

public class FyiSettingsModel {
}
