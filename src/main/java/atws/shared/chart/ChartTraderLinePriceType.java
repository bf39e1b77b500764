/*
 * Price roles a trader line can stand for, each holding a localized description that is looked up
 * once and used as the line's label.
 */
package atws.shared.chart;

import app.ids.StringIds;
import app.resources.AndroidResources;

public enum ChartTraderLinePriceType {
    limit(StringIds.limit),
    stop(StringIds.stop),
    trigger(StringIds.trigger),
    priceCap(StringIds.price_cap);

    private final String m_description;

    ChartTraderLinePriceType(int resId) {
        m_description = AndroidResources.getString(resId);
    }

    public String description() {
        return m_description;
    }
}
