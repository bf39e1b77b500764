/*
 * Wraps one PushMessage as a table row; the row's flagged state serves as its expanded state, and
 * expanding it marks the message read through the shared handler.
 */
package app.push2;

import app.model.BaseRow;

import com.raltara.service.PushMessage;

import portfoliodata.Descriptor;

public class PushMessageRow extends BaseRow<Descriptor, Object> {
    private final PushMessage message;

    public PushMessageRow(PushMessage message) {
        this.message = message;
    }

    /**
     * Set expanded state and mark message as read.
     */
    @Override
    public void setFlagged(boolean set) {
        super.setFlagged(set);
        // Only expanding dismisses; collapsing leaves the read state as it is.
        if (set) {
            PushMessageHandler.getInstance().dismiss(message);
        }
    }

    @Override
    public Object getExtra() {
        // Extra, subtitle and toString all give the message's toString.
        return getSubtitle();
    }

    @Override
    public String getSubtitle() {
        return message.toString();
    }

    @Override
    public String toString() {
        return message.toString();
    }

    public PushMessage getMessage() {
        return message;
    }
}
