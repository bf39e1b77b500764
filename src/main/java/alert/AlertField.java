/*
 * Registry of every tag an alert detail reply can carry, with one static instance per tag. Each
 * constructor adds its instance to all. matching uses that list to split a raw message into
 * sub-messages built from exactly these tags. copyFields walks the same list to move each tag's
 * value from one message to another by tag code, which is how AlertRecord fills itself.
 */
package alert;

import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.ServiceWrapper;
import utils.VectorList;

public class AlertField extends ServiceWrapper {
    /**
     * Declared before the instances so the list exists when their constructors add to it; static
     * fields initialize in textual order, and moving this below them would make the first
     * constructor fail.
     */
    public static final VectorList all = new VectorList();

    public static AlertField account = new AlertField("account", FixTags.ACCOUNT);
    public static AlertField orderId = new AlertField("order id", FixTags.ORDER_ID);
    public static AlertField alertName = new AlertField("alert name", FixTags.ALERT_NAME);
    public static AlertField activated = new AlertField("activated", FixTags.ACTIVATED);
    public static AlertField fgColor = new AlertField("fg color", FixTags.FG_COLOR);
    public static AlertField bgColor = new AlertField("bg color", FixTags.BG_COLOR);
    public static AlertField time = new AlertField("time", FixTags.TIME);
    public static AlertField triggered = new AlertField("triggered", FixTags.TRIGGERED);
    public static AlertField tif = new AlertField("tif", FixTags.TIF);
    public static AlertField expireTime = new AlertField("expire time", FixTags.EXPIRE_TIME);
    public static AlertField repeatable = new AlertField("repeatable", FixTags.REPEATABLE);
    public static AlertField outsideRth = new AlertField("otside rth", FixTags.OUTSIDE_RTH);
    public static AlertField sendMessage = new AlertField("send message", FixTags.SEND_MESSAGE);
    /**
     * Same display name as sendMessage but a different tag, so both tags are matched and copied.
     */
    public static AlertField sendMessageAlt = new AlertField("send message", FixTags.SEND_MESSAGE_FLAG);
    public static AlertField message = new AlertField("message", FixTags.MESSAGE);
    public static AlertField showPopup = new AlertField("show popup", FixTags.SHOW_POPUP);
    public static AlertField playAudio = new AlertField("play audio", FixTags.PLAY_AUDIO);
    public static AlertField alertStatus = new AlertField("alert status", FixTags.ALERT_STATUS);
    public static AlertField notEditable = new AlertField("not editable", FixTags.NOT_EDITABLE);
    public static AlertField conditionSize = new AlertField("condition size", FixTags.CONDITION_SIZE);
    public static AlertField mtaDefaults = new AlertField("mta defaults", FixTags.MTA_DEFAULTS);
    public static AlertField mtaBaseCurrencyValue = new AlertField("mta base currency value", FixTags.MTA_BASE_CURRENCY_VALUE);
    public static AlertField tollId = new AlertField("toll id", FixTags.TOLL_ID);
    public static AlertField mtaTimezones = new AlertField("mta timezones", FixTags.MTA_TIMEZONES);
    public static AlertField notifyType = new AlertField("notify type", FixTags.NOTIFY_TYPE);
    public static AlertField notifyDestination = new AlertField("notify destination", FixTags.NOTIFY_DESTINATION);

    public AlertField(String name, FixTags.FixTagDescription tag) {
        super(name, tag);
        all.add(this);
    }

    /**
     * For each registered field, looks up the tag for the field's code, reads that field from the
     * source message and dispatches the value into the target, in registration order.
     */
    public static void copyFields(FixMessage from, FixMessage to) {
        for (int i = 0; i < all.size(); i++) {
            ((AlertField) all.get(i)).dispatch(to, from.getField(FixTags.findTag(((ServiceWrapper) all.get(i)).getCode())));
        }
    }

    public static VectorList matching(MessageProxy message) {
        // Each returned element is a sub-message holding the registered tags it matched.
        return FixParser.buildMessages(message.getMessage(), all);
    }
}
