/*
 * Puts one value-13 instance in a static registry at class load and returns 13 shifted left 32
 * bits as the default id.
 */
package app.columnids;

import utils.VectorList;

public class AlertToolField extends LongValue {
    public static final VectorList registry = new VectorList();

    static {
        registry.add(new AlertToolField(13L, "mta_alert_tool"));
    }

    public AlertToolField(long value, String name) {
        super(value, name);
    }

    public static Long defaultId() {
        // 13l << 32;
        return new Long(55834574848l);
    }
}
