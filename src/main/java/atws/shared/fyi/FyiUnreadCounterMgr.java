package atws.shared.fyi;

public class FyiUnreadCounterMgr {
}
