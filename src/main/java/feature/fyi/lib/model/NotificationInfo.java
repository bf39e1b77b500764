/*
 * Read-only view of a notification's topic key and display properties, which NotificationRecord
 * derives from decoded fields.
 */
package feature.fyi.lib.model;

import melvirix.FyiPropertyBounds;
import melvirix.FyiPropertyType;

public interface NotificationInfo extends IJSONMessage {

	TopicKey getKey();

	boolean isSilent();

	boolean isPinned();

	FyiPropertyBounds getColor();

	String getLabel();

	FyiPropertyType getRange();

	boolean isMore();

	boolean isDismissible();

}
