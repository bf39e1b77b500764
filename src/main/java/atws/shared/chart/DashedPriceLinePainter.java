/*
 * Line painter that also draws a dashed horizontal reference line, a marker on the last point and,
 * unless the simplified style is on, a shadow under the line. The reference value comes from
 * computeTimeValue, which collectTimes and drawBaseline both call, so the value is kept inside the
 * collected range as well as drawn. It suppresses grid lines, formats values with the record's
 * currency and formats dates according to the period code.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import atws.shared.util.BaseUIUtil;

import chart.ChartPaintSettings;

import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.chart.model.MinMax;
import app.chart.model.Scaler;

import control.AllowedFeatures;
import control.PriceRule;
import control.Record;

import app.ids.ResourceIds;

import java.text.DateFormat;
import java.util.Date;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import utils.DateFormats;

/**
 * Line painter that adds a dashed horizontal reference line,
 * a highlighted point and an optional shadow under the line.
 */
public class DashedPriceLinePainter extends LinePainter {
   /**
    * Dashes 5 pixels on and 5 off, starting at phase 0.
    */
   public static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{5, 5}, 0);

   public final boolean useShadow;
   /**
    * Separate paint for the reference line, so its dash effect and 3-pixel stroke never touch
    * linePaint.
    */
   public final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
   public final Record record;
   public final String period;

   public DashedPriceLinePainter(ChartDataSource dataSource, Record record, String period) {
      super(dataSource, false, null);
      this.record = record;
      this.period = period;
      setLineWidth(AndroidResources.getDimensionPixels(ResourceIds.chart_line_width));
      paint2.setPathEffect(DASH_EFFECT);
      paint2.setStrokeWidth(3.f);
      paint2.setStyle(Paint.Style.STROKE);
      useShadow = !AllowedFeatures.isSimplifiedStyle();
   }


   @Override
   public void collectTimes(MinMax pv, int screenLeft, int screenRight) {
      super.collectTimes(pv, screenLeft, screenRight);

      // Merging the value into the range keeps the reference line on screen even when it lies
      // outside the data.
      Long timeValue = computeTimeValue();
      if (timeValue != null) {
         pv.update(timeValue, timeValue);
      }
   }

   /**
    * Only the "1d" period has a reference value: the rule's ratio for the record's key times the
    * data source's end time, truncated to long. A ratio of 0.5 and an end time of 200 give 100;
    * any missing piece yields null, and then nothing is drawn.
    */
   public final Long computeTimeValue() {
      Long time = null;
      if (CommonUtils2.equalStrings(period, "1d")) {
         ChartDataSource dataSource = getDataSource();
         PriceRule rule = dataSource.getSettings();
         if (rule != null) {
            String symbol = record.getPriceRuleKey();
            // The lookup runs only when the key has text; an empty key yields null.
            if (CommonUtils2.isNotEmpty(symbol)) {
               Double ratio = rule.getValue(symbol);
               if (ratio != null) {
                  long endTime = dataSource.getEndTime();
                  time = (long) (ratio * endTime);
               }
            }
         }
      }

      return time;
   }

   @Override
   public void drawBaseline(int left, int right, Scaler priceScaler) {
      Long time = computeTimeValue();
      if (time != null) {
         // The value is placed on the price scale, and the line spans the full left-to-right width
         // at that height.
         int y = priceScaler.toScreenInt(time);
         paint2.setColor(getColors().getLineColor());
         Canvas canvas = getCanvas();
         canvas.drawLine(left, y, right, y, paint2);
      }
   }

   @Override
   public void drawGridLine(int left, int right, int x, int vertical, boolean dotted, boolean typeText) {
   }

   @Override
   public void drawPaths(ChartPaintSettings chartSettings, ChartPlotArea areaSettings, boolean drawPoint) {
      int pointColor = getColors().getDotColor();

      // Draws a two-layer marker at the last point: a halo of radius 2.8 times density with alpha
      // 90, then a solid dot of 1.6 times density. At density 2 these are 5.6 and 3.2 pixels. The
      // style is then set back to STROKE because linePaint also draws the line itself.
      if (drawPoint && !linePath.isEmpty()) {
         Canvas canvas = getCanvas();
         float border = getDensity() * 1.6f;
         float radius = getDensity() * 2.8f;
         linePaint.setStyle(Paint.Style.FILL);
         linePaint.setColor(BaseUIUtil.withAlpha(pointColor, 90));
         canvas.drawOval(lastX - radius, lastY - radius, lastX + radius, lastY + radius, linePaint);
         linePaint.setColor(pointColor);
         canvas.drawOval(lastX - border, lastY - border, lastX + border, lastY + border, linePaint);
         linePaint.setStyle(Paint.Style.STROKE);
      }

      if (useShadow) {
         // The shadow is set only around the base drawing and cleared afterwards, so it does not
         // carry over to other uses of linePaint.
         linePaint.setShadowLayer(15.f, 2.f, 10.f, BaseUIUtil.withAlpha(pointColor, 90));
         super.drawPaths(chartSettings, areaSettings, drawPoint);
         linePaint.setShadowLayer(0.f, 0.f, 0.f, 0);
      } else {
         super.drawPaths(chartSettings, areaSettings, drawPoint);
      }
   }

   @Override
   public CharSequence formatSequence(CharSequence data) {
      // USD values get a leading dollar sign and other currencies a trailing code, so "12.5"
      // becomes "$12.5" or "12.5 EUR"; the result then goes through BaseUIUtil.applyBidi.
      String t = record.getCurrency();
      String s;
      if (CommonUtils2.equalStrings(t, "USD")) {
         s = "$" + data;
      } else {
         s = data + " " + t;
      }
      return BaseUIUtil.applyBidi(s);
   }

   @Override
   public String formatDate(long time) {
      DateFormat df;
      // Periods ending in d or w, and exactly "1m", show only dates; others such as "2h" show date
      // and time.
      if (period.endsWith("d") || period.endsWith("w") || period.equals("1m")) {
         df = DateFormats.DATE_FORMAT;
      } else {
         df = DateFormats.DATE_TIME_FORMAT;
      }
      return df.format(new Date(time));
   }
}
