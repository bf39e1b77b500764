/*
 * Registry of the tags in an alert summary, a smaller set than AlertField: account, order id,
 * name, activation, colours, time and trigger state. Each instance adds itself to all when it is
 * created, and matching uses that list to split a raw message into sub-messages.
 */
package alert;

import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.ServiceWrapper;
import utils.VectorList;

public class AlertSummaryField extends ServiceWrapper {
    /**
     * Declared before the instances so the list exists when their constructors add to it; static
     * fields initialize in textual order.
     */
    public static final VectorList all = new VectorList();

    public static AlertSummaryField account = new AlertSummaryField("account", FixTags.ACCOUNT);
    public static AlertSummaryField orderId = new AlertSummaryField("order id", FixTags.ORDER_ID);
    public static AlertSummaryField alertName = new AlertSummaryField("alert name", FixTags.ALERT_NAME);
    public static AlertSummaryField activated = new AlertSummaryField("activated", FixTags.ACTIVATED);
    public static AlertSummaryField fgColor = new AlertSummaryField("fg color", FixTags.FG_COLOR);
    public static AlertSummaryField bgColor = new AlertSummaryField("bg color", FixTags.BG_COLOR);
    public static AlertSummaryField time = new AlertSummaryField("time", FixTags.TIME);
    public static AlertSummaryField triggered = new AlertSummaryField("triggered", FixTags.TRIGGERED);

    public AlertSummaryField(String name, FixTags.FixTagDescription tag) {
        super(name, tag);
        all.add(this);
    }

    public static VectorList matching(MessageProxy message) {
        return FixParser.buildMessages(message.getMessage(), all);
    }
}
