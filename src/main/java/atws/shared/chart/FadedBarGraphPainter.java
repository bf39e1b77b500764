/*
 * Bar painter for a time series' volume data, drawing its bars translucent and without grid lines.
 * Bar spacing comes from the chart line width, and getBarColor keeps the base color but replaces
 * its alpha with an integer resource chosen by whether the simplified style is on.
 */
package atws.shared.chart;

import androidx.core.graphics.ColorUtils;

import app.chart.model.TickData;

import control.AllowedFeatures;

import history.TimeSeriesData;

import app.ids.ColumnIds;
import app.ids.ResourceIds;

import app.resources.AndroidResources;

public class FadedBarGraphPainter extends BarGraphPainter {

   public FadedBarGraphPainter(TimeSeriesData chart4, boolean feature, BarGraphPainter parent) {
      super(chart4.getVolumeData(), !feature, parent);
      setBarSpacing(AndroidResources.getDimensionPixels(ResourceIds.chart_line_width));
   }

   @Override
   public void drawGridLine(int left, int right, int x, int vertical, boolean textOnRight, boolean typeText) {
      // no grid lines
   }

   @Override
   public int getBarColor(TickData data, boolean upCandle) {
      int c = super.getBarColor(data, upCandle);
      return ColorUtils.setAlphaComponent(c, AndroidResources.getInteger(AllowedFeatures.isSimplifiedStyle()
              ? ColumnIds.faded_bar_alpha_simplified : ColumnIds.faded_bar_alpha));
   }
}
