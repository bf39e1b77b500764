/*
 * Builds chart items from a list of names, one bar size per name, in list order.
 */
package atws.shared.chart;

import android.content.Context;

import utils.StringList;

public class PointSeriesPainter extends ChartItemAdapter {

    public PointSeriesPainter(StringList itemsNames, Context context) {
        super(itemsNames, context);
    }

    @Override
    public ChartItem[] buildItems(StringList itemsNames) {
        // The array's runtime type is BarSize[], so storing any other ChartItem in it throws
        // ArrayStoreException.
        ChartItem[] ret = new ChartSettingsDialog.BarSize[itemsNames.size()];
        for (int i = 0; i < itemsNames.size(); i++) {
            ret[i] = ChartSettingsDialog.BarSize.getOrCreate(itemsNames.getString(i));
        }
        return ret;
    }
}
