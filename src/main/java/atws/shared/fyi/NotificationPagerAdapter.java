package atws.shared.fyi;

public class NotificationPagerAdapter {
}
