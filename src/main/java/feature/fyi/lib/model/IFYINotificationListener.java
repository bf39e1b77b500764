package feature.fyi.lib.model;

import java.util.List;

/**
 * List of notification events.
 *
 */
public interface IFYINotificationListener
{
  /** different notification types can be updated accordingly */
  public static enum NotficationTypeUpdate {
    /** subscription update */
    SUBSCRIPTION,
    /** unsubscription or "more" update */
    MORE
  }

  /** count updates can be of different types */
  public static enum CountUpdateType {
    /** the number of notfications */
    NOTIFICATION,
    /** the number of badges */
    BADGE
  }

  /** called when a notification is updated */
  void onNotificationUpdate(NotficationTypeUpdate notificationType, final FYINotification notification);

  /** called when a notification list is updated */
  void onNotificationListUpdate(NotficationTypeUpdate notificationType, final List<FYINotification> notifications);

  /** called when one of the count information is updated */
  void onCountUpdate(CountUpdateType type, NotficationTypeUpdate notificationType, int notificationsUpdated, int notificationsReceived);
}
