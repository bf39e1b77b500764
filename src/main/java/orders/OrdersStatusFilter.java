/*
 * Order status filters, each with the string value it carries and whether it is sent; NONE is not
 * sent. buildSpecificFilter picks LIVE when AllowedFeatures.showJaltaVioOnly() is true and ALL
 * otherwise.
 */
package orders;

import control.AllowedFeatures;

public enum OrdersStatusFilter {
    NONE("NONE", false),
    ALL("ALL", true),
    LIVE("LIVE", true);

    private final String m_value;
    private final boolean m_shouldSend;

    OrdersStatusFilter(String value, boolean shouldSend) {
        m_value = value;
        m_shouldSend = shouldSend;
    }

    public static OrdersStatusFilter buildSpecificFilter() {
        return AllowedFeatures.showJaltaVioOnly() ? LIVE :  ALL;
    }

    public static boolean showAll(OrdersStatusFilter filter) {
        return filter == ALL;
    }

    public boolean shouldSend() {
        return m_shouldSend;
    }

    public String value() {
        return m_value;
    }
}
