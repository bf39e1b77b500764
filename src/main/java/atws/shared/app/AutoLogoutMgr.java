package atws.shared.app;

public class AutoLogoutMgr {
}
