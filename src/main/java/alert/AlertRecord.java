/*
 * Extracts one alert from a reply: the first sub-message matched by AlertField's tags becomes this
 * record's fields, and every ConditionField match becomes its condition list.
 */
package alert;

import app.message.FixMessage;
import app.message.MessageProxy;
import utils.VectorList;

public class AlertRecord extends FixMessage {
    public final VectorList conditions = new VectorList();

    public AlertRecord(MessageProxy message) {
        super("?");
        VectorList fields = AlertField.matching(message);
        // With no alert match, the record stays empty and no conditions are collected.
        if (fields != null && fields.size() > 0) {
            AlertField.copyFields((FixMessage) fields.get(0), this);
            conditions.addAllFrom(ConditionField.matching(message));
        }
    }

    public VectorList getConditions() {
        return conditions;
    }
}
