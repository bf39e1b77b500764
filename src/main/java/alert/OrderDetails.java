package alert;

import app.message.FixMessage;
import app.text.tags.FixTags;
import orders.OrderRecord;

/**
 * Alert view of an order record; each getter reads one tag from the wrapped message and may return
 * null when the tag is absent.
 */
public class OrderDetails extends OrderRecord {

    /**
     * Whether the alert is active, as the list's records carry it (AlertSummaryField.activated);
     * createSizedRequest sets it from its dpr argument.
     */
    public Boolean getFirstFlag() {
        return FixTags.ACTIVATED.getFrom(getMessage());
    }

    public String getDescription() {
        return FixTags.ALERT_NAME.getFrom(getMessage());
    }

    public Boolean getSecondFlag() {
        return FixTags.SECOND_FLAG.getFrom(getMessage());
    }

    public Boolean getThirdFlag() {
        return FixTags.THIRD_FLAG.getFrom(getMessage());
    }

    public OrderDetails(FixMessage message) {
        super(message);
    }
}
