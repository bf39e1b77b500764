package atws.shared.fyi;

public class BaseFyiSettingsLogic {
}
