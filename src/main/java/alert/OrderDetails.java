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
     * Reads the same tag that createSizedRequest writes from its dpr argument.
     */
    public Boolean getFirstFlag() {
        return FixTags.DPR_FLAG.getFrom(getMessage());
    }

    public String getDescription() {
        return FixTags.DESCRIPTION.getFrom(getMessage());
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
