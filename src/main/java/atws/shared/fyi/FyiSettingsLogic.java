package atws.shared.fyi;

public class FyiSettingsLogic {
}
