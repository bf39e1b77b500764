/*
 * One row of the notification table, wrapping a NotificationItem. The no-arg constructor builds
 * the placeholder row, with null data and marked selected, and most getters return null for it.
 * The notification constructor computes the today flag and date and time labels once, using a
 * shared static calendar and formatters. setFlagged opens the row on a false-to-true change, marks
 * a visible, expanded notification read and asks the status provider to refresh it; unflagging
 * returns the row to PLAIN.
 */
package atws.shared.fyi;

import feature.fyi.lib.model.FYINotification;

import fyi.NotificationItem;

import app.ids.StringIds;

import app.fyi.IntroRenderer;
import app.fyi.RenderableFyiIntro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.model.BaseRow;

import portfoliodata.Descriptor;

import app.navigation.AppPlatformHolder;

public class FyiTableRow extends BaseRow<Descriptor, Object> {

    public enum FyiRowState {
        PLAIN, OPENED, CLOSED;

        public boolean isClosed() {
            return this == CLOSED;
        }

        public boolean isOpened() {
            return this == OPENED;
        }

        public boolean isPlain() {
            return this == PLAIN;
        }
    }

    /**
     * These static instances are shared by every row and mutated by each notification constructor.
     * They give 24-hour time and abbreviated month plus day.
     */
    public static final Calendar calendar = Calendar.getInstance();
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
    public final NotificationItem notificationData;
    public final String dateLabel;
    public final String timeLabel;
    public final boolean today;
    /**
     * flagged2 holds the value passed as flagged to the constructor, which the model passes as
     * whether a config exists. It is separate from BaseRow's flagged state.
     */
    public boolean flagged2 = false;
    /**
     * colorId holds a string id, not a color; the placeholder default is also the value the model
     * assigns.
     */
    public int colorId = StringIds.placeholderMessage;
    public FyiRowState rowState = FyiRowState.PLAIN;
    public boolean highlighted = false;

    // Default constructor for placeholder row
    public FyiTableRow() {
        notificationData = null;
        dateLabel = null;
        timeLabel = null;
        today = true;
        // The selected mark is how the model recognises and removes this row at the end of the
        // list.
        setSelected(true);
    }

    // Handle row state transitions based on flagging and notification read state
    @Override
    public void setFlagged(boolean flagged) {
        if (notificationData == null) {
            super.setFlagged(flagged);
            return;
        }
        // The previous flag is captured so that only a false-to-true change opens the row and
        // marks it read; setting true again changes nothing.
        boolean currentFlag = isFlagged();
        super.setFlagged(flagged);
        if (flagged) {
            if (currentFlag != flagged) {
                rowState = FyiRowState.OPENED;
                if (!notificationData.isHidden() && notificationData.isExpanded()) {
                    notificationData.markRead();
                    AppPlatformHolder.getSessionController().getStatusProvider().refresh(notificationData.getId());
                }
            }
        } else {
            rowState = FyiTableRow.FyiRowState.PLAIN;
        }
    }

    @Override
    public String getSubtitle() {
        return notificationData != null ? notificationData.getSummary() : null;
    }

    public boolean isExpandable() {
        return notificationData != null && notificationData.isPinned();
    }

    public boolean isFlagged2() {
        return flagged2;
    }

    public NotificationItem getNotificationData() {
        return notificationData;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public String getSubtitle2() {
        return notificationData != null ? notificationData.getExpandedDetails() : null;
    }

    /**
     * The renderer is returned only when the notification is a RenderableFyiIntro, otherwise null.
     */
    public IntroRenderer getNotificationExtra() {
        FYINotification notification = notificationData.getNotification();
        return notification instanceof RenderableFyiIntro ?
                ((RenderableFyiIntro) notification).getRenderer() : null;
    }

    public String getNotificationId() {
        return notificationData != null ? notificationData.getId() : null;
    }

    public boolean isToday() {
        return today;
    }

    public Date getDate() {
        return notificationData != null ? notificationData.getPublishDate() : null;
    }

    public FyiRowState getRowState() {
        return rowState;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSticky() {
        return notificationData != null && notificationData.isSelected();
    }

    public String getTitleText() {
        return notificationData != null ? notificationData.getSummary() : null;
    }

    /**
     * PLAIN or OPENED becomes CLOSED, and CLOSED becomes OPENED.
     */
    public void toggleRowState() {
        rowState = rowState.isPlain() || rowState.isOpened() ?
                FyiRowState.CLOSED : FyiRowState.OPENED;
    }

    public boolean updateNotification(FYINotification notification, boolean isSelected) {
        // Returns false for the placeholder; otherwise it returns what updateFrom returns.
        return notificationData != null && notificationData.updateFrom(notification, isSelected);
    }

    // Method for creating a row for a notification
    public FyiTableRow(NotificationItem notificationData, boolean flagged) {
        this.notificationData = notificationData;
        final Date date = notificationData.getPublishDate();

        // Today means the same year, month and day in the default time zone. For example, a
        // notification published at 23:59 on the previous day differs in day, so today is false.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(new Date());
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentMonth = calendar.get(Calendar.MONTH) + 1;
        final int currentDay = calendar.get(Calendar.DATE);
        calendar.setTime(date);
        final int noteYear = calendar.get(Calendar.YEAR);
        final int noteDay = calendar.get(Calendar.DATE);
        final int noteMonth = calendar.get(Calendar.MONTH) + 1;
        today = currentYear == noteYear
                && currentMonth == noteMonth
                && currentDay == noteDay;

        dateLabel = dateFormat.format(date);
        timeLabel = timeFormat.format(date);
        this.flagged2 = flagged;
    }
}
