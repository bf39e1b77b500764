/*
 * Turns each range string into a ChartPeriod through getOrCreate, keeping list order, so the
 * inherited adapter shows and selects chart ranges by their period tags.
 */
package atws.shared.chart;

import android.content.Context;

import utils.StringList;

public class ChartRangeAdapter extends ChartItemAdapter {

    public ChartRangeAdapter(StringList ranges, Context c) {
        super(ranges, c);
    }

    @Override
    public ChartItem[] buildItems(StringList ranges) {
        ChartSettingsDialog.ChartPeriod[] periods = new ChartSettingsDialog.ChartPeriod[ranges.size()];
        for (int i = 0; i < ranges.size(); i++) {
            periods[i] = ChartSettingsDialog.ChartPeriod.getOrCreate(ranges.getString(i));
        }
        return periods;
    }

}
