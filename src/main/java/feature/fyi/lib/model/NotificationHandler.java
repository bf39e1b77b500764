/*
 * Callbacks that FYIMessageHandler invokes for each decoded message kind, on top of the
 * ReplyListener ok and error callbacks. Each receives the token passed to process, except
 * onDeliveryPrefsResponse, which takes none.
 */
package feature.fyi.lib.model;

public interface NotificationHandler<T> extends ReplyListener<T> {

	void onNotifications(NotificationListMessage notifications, T token);

	void onUserConfig(NotificationListResponse response, T token);

	void onUserTypeConfig(UserTypeConfigurationRequest request, T token);

	void onMetaConfig(ResponderMessage request, T token);

	void onBadgeNumber(NotificationListMessage.BadgeNumberMessage message, T token);

	void onUpdate(NotificationMessage2.UpdateNotificationMessage message, T token);

	void onDisclaimer(DisclaimerMessage message, T token);

	void onDeliveryPrefsResponse(DeliveryPreferencesMessage.DeliveryPreferencesResponse message);

	void onHtml(HtmlMessage message, T o);

}
