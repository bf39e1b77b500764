package atws.shared.fyi;

public interface INotificationFragmentProvider {
}
