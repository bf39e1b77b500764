/*
 * Registry of the tags that make up one alert condition, in the same order AlertCondition reads
 * them. Each instance adds itself to all when it is created, and matching splits a raw message
 * into one sub-message per condition, which AlertRecord collects.
 */
package alert;

import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.ServiceWrapper;
import utils.VectorList;

public class ConditionField extends ServiceWrapper {
    /**
     * Declared before the instances so the list exists when their constructors add to it; static
     * fields initialize in textual order.
     */
    public static final VectorList all = new VectorList();

    public static ConditionField type = new ConditionField("type", FixTags.CONDITION_TYPE);
    public static ConditionField conidEx = new ConditionField("conid Ex", FixTags.CONID_EX);
    public static ConditionField contractDescription = new ConditionField("contract description", FixTags.CONTRACT_DESCRIPTION);
    public static ConditionField operator = new ConditionField("operator", FixTags.OPERATOR);
    public static ConditionField triggerMethod = new ConditionField("trigger method", FixTags.TRIGGER_METHOD);
    public static ConditionField value = new ConditionField("value", FixTags.VALUE);
    public static ConditionField logicBind = new ConditionField("logic bind", FixTags.LOGIC_BIND);
    public static ConditionField timeZone = new ConditionField("time zone", FixTags.TIME_ZONE);

    public ConditionField(String name, FixTags.FixTagDescription tag) {
        super(name, tag);
        all.add(this);
    }

    public static VectorList matching(MessageProxy message) {
        return FixParser.buildMessages(message.getMessage(), all);
    }
}
