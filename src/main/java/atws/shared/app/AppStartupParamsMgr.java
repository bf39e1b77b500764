package atws.shared.app;

public class AppStartupParamsMgr {
}
