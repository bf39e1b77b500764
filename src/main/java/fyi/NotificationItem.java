/*
 * Wraps one FYINotification as a list row that carries UI state: selection, expansion, pinning,
 * disclaimer and HTML text. Identity comes from the notification id, the read and archived flags
 * map to hidden and expired, and updateFrom merges a newer copy of the same notification. markRead
 * changes only the wrapped object, and persist copies that object into the FyiManager list
 * obtained from BaseClient.
 */
package fyi;

import java.util.Date;

import app.message.FixMessage;

import atws.shared.fyi.NotificationMode;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.TopicKey;

import utils.CommonUtils2;

import utils.RowItem;

public class NotificationItem extends RowItem<Object> {
	public final FYINotification notification;
	public String details = "";
	public String link;
	public boolean pinned;
	public boolean expanded = false;
	public boolean selected;
	public boolean disclaimerChecked;
	public String disclaimerHtml;
	public String extendedHtml;


	public NotificationItem(FYINotification fyiNotification, boolean isSelected, boolean isExpanded, boolean isPinned) {
		// No row data is passed to RowItem; all content is read through notification.
		super(null);
		notification = fyiNotification;
		selected = isSelected;
		expanded = isExpanded;
		pinned = isPinned;
	}

	@Override
	public Long getRowId() {
		// Delegates to CommonUtils2.nextPositiveLong each time it is called; parse returns this
		// value too.
		return CommonUtils2.nextPositiveLong();
	}

	@Override
	public void bind(RowItem other) {

	}

	@Override
	public Object parse(FixMessage fixMessage) {
		return getRowId();
	}

	@Override
	public boolean equals(Object o) {
		// Two rows are equal when both are NotificationItems whose notifications have equal ids; a
		// row with a null id equals only itself.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		NotificationItem that = (NotificationItem) o;
		return notification.getNotificationId() == null ? false : (CommonUtils2.equalStrings(notification.getNotificationId(), that.notification.getNotificationId()));
	}

	@Override
	public int hashCode() {
		return notification.getNotificationId().hashCode();
	}

	public boolean updateFrom(FYINotification fyiNotification, boolean isSelected) {
		// Merges the incoming notification and sets selection only when the ids match. Otherwise
		// it returns false and changes nothing, for example when given a different notification.
		if (notification != null && CommonUtils2.equalStrings(notification.getNotificationId(), fyiNotification.getNotificationId())) {
			notification.updateFrom(fyiNotification);
			selected = isSelected;
			return true;
		} else {
			return false;
		}
	}

	public boolean isPinned() {
		return pinned;
	}

	public String getId() {
		return notification.getNotificationId();
	}

	public String getSummary() {
		return notification.getSummary();
	}

	/**
	 * Expanded item title.
	 */
	public String getExpandedTitle() {
		return notification.getDescription();
	}

	/**
	 * Expanded item short description.
	 */
	public String getExpandedDetails() {
		return notification.getDescription();
	}

	public Date getPublishDate() {
		return notification.getDate();
	}

	public FYINotification getNotification() {
		return notification;
	}

	public void markRead() {
		// Sets the local read flag, which makes isHidden true; persist is needed to copy it into
		// the manager's list.
		notification.setRead(true);
	}

	/**
	 * Writes this row's notification back into the session's notification list (the FYI manager's
	 * entry of the same id), so a reload of the list keeps the state set on it; a notification the
	 * manager does not hold is left alone.
	 */
	public void persist() {
		atws.shared.app.BaseClient client = atws.shared.app.BaseClient.getInstance();
		FyiManager manager = client != null ? client.getStatusProvider() : null;
		if (manager != null) {
			manager.replaceNotificationEntry(notification, java.util.Collections.<melvirix.FyiConfiguration>emptyList());
		}
	}

	public boolean isHidden() {
		return notification.isRead();
	}

	@Override
	public String toString() {
		return "FYI[publish date=" + getPublishDate() + ", summary=" + getSummary() + ", expand title=" + getExpandedTitle() + ", expand details=" + getExpandedDetails() + "]";
	}

	public TopicKey getType() {
		return notification.getCategory();
	}

	public boolean isBulletin() {
		TopicKey type = getType();
		// True when the category key equals the bulletin mode's code name, ignoring case; a null
		// category is never a bulletin.
		return type != null && NotificationMode.BULLETIN.codeName().equalsIgnoreCase(type.getKey());
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isDisclaimerChecked() {
		return disclaimerChecked;
	}

	public void setDisclaimerChecked(boolean disclaimerChecked) {
		this.disclaimerChecked = disclaimerChecked;
	}

	public String getDisclaimerHtml() {
		return disclaimerHtml;
	}

	public void setDisclaimerHtml(String disclaimerHtml) {
		this.disclaimerHtml = disclaimerHtml;
	}

	public String getExtendedHtml() {
		return extendedHtml;
	}

	public void setExtendedHtml(String extendedHtml) {
		this.extendedHtml = extendedHtml;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isExpired() {
		return notification.isArchived();
	}
}
