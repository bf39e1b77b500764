/*
 * Draws an editable bar chart of probability values over strike ranges and turns touch gestures
 * into change requests. setChartData builds a CalveTiaData, a zoomable StrikeAxis for x, a
 * ProbabilityAxis for y, a BarsRenderer series and the BarChartOverlay chart around it, and onDraw
 * hands drawing to that overlay. onTouchEvent sends events to the bar editor, the scale detector
 * or the overlay's onTap, onDrag and onRelease steps, which read and write the view's shared m_
 * fields. A finished bar-top or body drag sends a CalveTiaUserChanges to the listener and blocks
 * touches until finishLoading. Zoom state in m_scale and the offset fields is shared by
 * StrikeAxis, getCurrentScaleOffset and ScaleListener, and every zoom change must clear the
 * renderer's visible-bar cache.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import atws.app.R;
import atws.shared.ui.BoundedScaleListener;

import app.resources.AndroidResources;

import control.Control;
import control.MarketDataAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import common.BaseUtils;

import pdf.CalveTiaUserChanges;

import app.calvetia.ChartTooltip;
import app.calvetia.CalveTiaOverlayView;
import app.calvetia.PdfContractManager;

import pdf.strategy.ChartParams;
import pdf.strategy.PdfSymbolInfoReply;

import utils.CommonUtils2;

public class CalveTiaView extends View {
    /**
     * Dash pattern of 5 pixels drawn and 10 skipped, used for the dashed preview line drawBar
     * builds during a chart body drag.
     */
    public static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[] { 5, 10 }, 0);
    /**
     * Colors are packed as opaque ARGB ints by rgb(). Each _SELECTED variant is used for the
     * highlighted bar in place of its base color.
     */
    public static final int BAR_FILL = rgb(124, 39, 109);
    public static final int BAR_FILL_SELECTED = rgb(168, 83, 153);
    /**
     * BAR_NEGATIVE fills the band between the market top and a custom top that sits higher on
     * screen. BAR_POSITIVE fills the band when the custom top sits lower.
     */
    public static final int BAR_NEGATIVE = rgb(166, 0, 0);
    public static final int BAR_NEGATIVE_SELECTED = rgb(207, 44, 44);
    public static final int MARKER_RED = rgb(248, 0, 0);
    public static final int BAR_POSITIVE = rgb(0, 0, 209);
    public static final int BAR_POSITIVE_SELECTED = rgb(67, 67, 222);
    public static final int BAR_OUTLINE = rgb(42, 72, 255);
    public static final int WHITE = rgb(255, 255, 255);
    public static final int BLACK = rgb(0, 0, 0);

    /**
     * m_blackPaint fills the whole view in onDraw. m_grayPaint draws the loading text and the
     * debug scale readout. Both are set up in init.
     */
    public final Paint m_blackPaint = new Paint();
    public final Paint m_grayPaint = new Paint();

    /**
     * Non-null only after a D-pad down key toggles it on. While it is set, touches go to the
     * editor and onDrag returns at once.
     */
    public BarEditor m_barEditor;
    /**
     * Created in init around m_scaleListener. getTooltipInfo and drawBar call isInProgress on it
     * without a null check.
     */
    public ScaleGestureDetector m_scaleDetector;

    /**
     * setChartData replaces m_renderer and m_overlay together. loading() clears m_overlay, which
     * hides the chart and makes onTouchEvent ignore events.
     */
    public BarsRenderer m_renderer;
    public BarChartOverlay m_overlay;

    public UserChangesListener m_changeListener;
    /**
     * Set by onRelease after a change is sent. While true, onTouchEvent refuses events and
     * drawItems paints the loading text over the bars. Only finishLoading clears it.
     */
    public boolean m_loading;
    public CalveTiaData m_chartData;

    // event states
    public int m_clickStrikeIndex = -1;
    /**
     * Bar indexes into the data array, with -1 meaning none. m_clickStrikeIndex and
     * m_lastStrikeIndex come from the last ACTION_DOWN that hit a bar with a value.
     */
    public int m_lastStrikeIndex = -1;
    /**
     * Index of the bar in single-bar edit mode. clearTouchState leaves it alone, so a selection
     * survives from one gesture to the next.
     */
    public int m_selectedStrikeIndex = -1;
    /**
     * Drag offsets from the down point in pixels. They are boxed and get unboxed in arithmetic, so
     * they must never be null.
     */
    public Float m_dx;
    /**
     * The chained assignment sets m_dx and then m_dy to 0, so neither starts null.
     */
    public Float m_dy = m_dx = 0f;
    /**
     * Down position in view pixels, or -1 after clearTouchState.
     */
    public float m_touchX;
    public float m_touchY;
    public CalveTiaData.PdfBar m_clickedBar;
    /**
     * Three states set by onTap: TRUE when the tap is below the bar-top band, FALSE inside it, and
     * null above it or when no bar was hit.
     */
    public Boolean m_barTopClick;
    /**
     * True when the tap is below the taller of the custom and market tops, allowing half the touch
     * slop.
     */
    public boolean m_chartBarClick;
    public boolean m_chartBodyDrag;
    /**
     * Converted from millimetres with the display metrics. getResources already works here,
     * because field initializers run after the super constructor.
     */
    public final float m_touchSlop = mmToPx(7.5f);
    public final float m_dragThreshold = mmToPx(2);
    /**
     * Gesture modes. Once one is set, it stays on until clearTouchState resets it at the end of
     * the gesture.
     */
    public boolean m_barTopDrag;
    public boolean m_zoomPan;

    public final float m_arrowSize = mmToPx(1);
    /**
     * Must stay declared after m_arrowSize, because field initializers run in order. Moved above
     * it, the arrow would be built with a size of 0.
     */
    public final Path m_arrowPath = createArrowPath();

    /**
     * Set in init from the pdf_font_size dimension. StrikeAxis uses half of it as the gap between
     * strike labels.
     */
    public int m_fontSize;
    public String m_title;
    /**
     * The view reads the pinch scale and focus from this listener, and it is reset together with
     * the zoom.
     */
    public final ScaleListener m_scaleListener = new ScaleListener();
    /**
     * Pixel offset committed after the last pinch or pan. getCurrentScaleOffset combines it with
     * the four fields below.
     */
    public float m_scaleOffset = 0;
    /**
     * m_scaleStart and m_scaleStartX hold the scale and focus x when the pinch began.
     * m_scaleOffsetX holds the live focus x during a pinch or the horizontal drag during a pan.
     */
    public float m_scale = 1; // scale factor for first axis.
    public float m_scaleStart = 1;
    public float m_scaleStartX = 0;
    public float m_scaleOffsetX = 0;

    /**
     * Drawn at the chart's top-left corner while zoomed. onTap resets the zoom when a tap lands
     * inside its bounds.
     */
    public Drawable m_zoomHandle;
    /**
     * refreshChart calls refreshBackground on this without a null check, so it has to be set
     * before any touch or scale event arrives.
     */
    public CalveTiaOverlayView m_chartListener;

    /**
     * init runs after the field initializers, so the pixel sizes and paints above already exist.
     */
    public CalveTiaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Receives at most one CalveTiaUserChanges per finished gesture, from onRelease.
     */
    public static interface UserChangesListener {
        void onUserChanges(CalveTiaUserChanges userChanges);
    }

    /**
     * Resets only per-gesture state. The selection index and the zoom survive, so a later tap can
     * still act on the selected bar.
     */
    public void clearTouchState() {
        m_touchX = m_touchY = -1;
        m_clickStrikeIndex = -1;

        m_clickedBar = null;
        m_barTopClick = null;
        m_dx = m_dy = 0f;
        m_lastStrikeIndex = -1;

        m_chartBodyDrag = m_barTopDrag = m_chartBarClick = m_zoomPan = false;
    }

    /**
     * Returns to an unscaled, unpanned chart and also resets the bar editor and the scale
     * listener's own scale. The visible-bar cache is not cleared here; touch callers get that from
     * refreshChart in onTouchEvent.
     */
    public final void resetZoom() {
        m_scaleOffset = 0;
        m_scale = 1;
        m_scaleStart = 1;
        m_scaleStartX = 0;
        m_scaleOffsetX = 0;
        m_zoomPan = false;
        if (m_barEditor != null) {
            m_barEditor.reset();
        }
        m_scaleListener.reset();
    }

    /**
     * Does nothing unless a change is pending. It drops the gesture state and the selection that
     * produced the change. postInvalidate can also be called from a non-UI thread.
     */
    public void finishLoading() {
        if (m_loading) {
            m_loading = false;
            clearTouchState();
            m_selectedStrikeIndex = -1;
            postInvalidate(); // remove loading text
        }
    }

    public void setTitle(String title) {
        m_title = title;
    }

    /**
     * Builds an upward arrow above the origin in units of d = m_arrowSize / 21. The shaft runs
     * from -30d to -58d with half-width 4.5d, the head is 18.5d wide on each side, and the tip is
     * at -90d. For example, m_arrowSize 21 px gives d = 1, so the tip is 90 px above the point.
     * drawHighlight offsets the arrow to the marker and adds a copy rotated 180 degrees.
     */
    public Path createArrowPath() {
        Path path = new Path();

        float d = m_arrowSize / 21;
        float p = 4.5f * d;
        float bw = 18.5f * d;
        float b = 30 * d;
        float h = 58 * d;
        float top = 90 * d;

        path.moveTo(p, -b);
        path.lineTo(p, -h);
        path.lineTo(bw, -h);
        path.lineTo(0, -top);
        path.lineTo(-bw, -h);
        path.lineTo(-p, -h);
        path.lineTo(-p, -b);
        path.lineTo(p, -b);
        path.close();
        return path;
    }

    /**
     * No tooltip while the whole chart is being dragged or a pinch is running. Otherwise the
     * overlay works out which bar to describe.
     */
    public ChartTooltip getTooltipInfo() {

        if (m_overlay != null && !m_chartBodyDrag && !m_scaleDetector.isInProgress()) {

            return m_overlay.buildTooltip();
        }

        return null;
    }

    public void setChangeListener(UserChangesListener changeListener) {
        m_changeListener = changeListener;
    }

    /**
     * These getters need a loaded chart. m_overlay is null after loading() until setChartData runs
     * again.
     */
    public int getChartLeft() {
        return m_overlay.bounds.left;
    }

    public void setChartListener(CalveTiaOverlayView chartListener) {
        m_chartListener = chartListener;
    }

    public int getChartTop() {
        return m_overlay.bounds.top;
    }

    public Rect getChartRect() {
        return m_overlay.bounds;
    }

    /**
     * Straight-line length of the drag. For example, dx 3 and dy 4 give 5.
     */
    public double getDragDistance() {
        return Math.sqrt(m_dx * m_dx + m_dy * m_dy);
    }

    /**
     * The y axis runs from 0 to the given max. The inherited padding field serves as the tick
     * step, and m_maxValue is the upper limit used when measuring label widths.
     */
    public static class ProbabilityAxis extends PdfSeriesChart.PdfAxis<CalveTiaData.PdfBar> {
        // relative margin added to the widest label
        public static float first_second_margins = (0.2f);
        /**
         * Candidate tick steps, smallest first, each paired by position with the format pattern in
         * TICK_LABELS. The smaller steps get a pattern with one decimal.
         */
        public static final double[] TICK_STEPS = { 0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5 };
        public static final String[] TICK_LABELS = { "0.0%", "0.0%", "0.0%", "0%", "0%", "0%", "0%", "0%", "0%" };
        public final double m_maxValue;

        public ProbabilityAxis(double max, double maxValue, double interval, String format) {
            super(0, max, interval, format);
            m_maxValue = maxValue;
        }

        /**
         * Picks the first step whose tick count fits the chart height. maxLabels is the height
         * divided by 1.3 times the text size. For example, height 400 and text size 20 give 15
         * labels; a range of 0.12 then needs 120, 60 and 24 ticks for the first three steps, so
         * 0.01 (12 ticks, pattern "0%") is chosen. If no step fits, padding and the pattern are
         * left as they were.
         */
        public void adjustToNiceNumbers(Rect chartArea, Paint dc) {
            int maxLabels = (int) (chartArea.height() / ((int) dc.getTextSize() * 1.3));
            double valueRange = max - min;
            for (int i = 0; i < TICK_STEPS.length; i++) {
                double tickRange = TICK_STEPS[i];
                int labelCount = (int) Math.round(valueRange / tickRange);
                if (labelCount <= maxLabels) {
                    padding = tickRange;
                    setPattern(TICK_LABELS[i]);
                    return;
                }
            }
        }

        @Override
        public int measureEnd(Rect chartRect, Paint dc, CalveTiaData.PdfBar[] data) {
            adjustToNiceNumbers(chartRect, dc); // editing dc (!)
            int width = 0;
            // Measures every tick label from min up to m_maxValue and keeps the widest. The loop
            // ends because every step it can use is positive.
            for (double value = min; value <= m_maxValue; value += padding) {
                width = Math.max(width, (int) dc.measureText(format(value)));
            }
            // Widens the widest label by the margin fraction. For example, a 50 px label with a
            // 0.2 margin reserves 60 px.
            return (int) (width * (first_second_margins + 1.0F));
        }

        @Override
        public void drawEnd(Paint dc, Canvas c, CalveTiaData.PdfBar[] data, Rect chartRect) {
            dc.setColor(WHITE);

            int tickLength = 4;
            int left = chartRect.left;
            int top = chartRect.top;
            int bottom = chartRect.bottom;
            int height = bottom - top;
            int textHeight = (int) dc.getTextSize();
            // Number of tick steps across the axis range. The loop skips i = 0, so no label is
            // drawn at the baseline value.
            int labelCount = (int) Math.round((max - min) / padding);

            double value = min;
            float lineEnd = left;
            float xx = left - lineEnd / (1.0F + first_second_margins) * first_second_margins;
            float yy = textHeight / 2;
            // draw labels without intersections
            for (int i = 0; i <= labelCount; ++i) {
                if (i > 0) {
                    float y = bottom - scaleToPixels(value, height);
                    // Draws a label only if its top edge, half the text height above y, stays
                    // below the top of the canvas. Labels that would be clipped at the top are
                    // dropped.
                    if (y - yy > 0) {
                        String sValue = format(value);
                        int labelWidth = (int) dc.measureText(sValue);
                        c.drawLine(left - tickLength, y, lineEnd, y, dc);
                        c.drawText(sValue, xx - labelWidth, y + yy, dc);
                    }
                }

                value += padding;
            }
        }
    }

    /**
     * Inner chart class that reads and writes the view's touch and zoom fields. It turns raw touch
     * events into tap, drag and release steps and draws the titles and price header over the base
     * chart.
     */
    public class BarChartOverlay extends PdfSeriesChart {
        public int m_fontSizeMkt;
        public int m_fontSizeDelayed;
        public int m_delayedColor;
        public final PdfSeriesChart.PdfSeries<CalveTiaData.PdfBar> m_data_source;

        public BarChartOverlay(PdfSeriesChart.PdfSeries<CalveTiaData.PdfBar> series) {
            super(CalveTiaView.this.isInEditMode(), CalveTiaView.this.getResources(), series);
            m_data_source = series;
        }

        @Override
        public void drawContents(Canvas c, int width, int height) {
            // The base chart is drawn first, so the titles and price line land on top of it.
            super.drawContents(c, width, height);

            float fontSize = textSize;
            // Height of the chart without one label line of 1.3 times the font size. It is used to
            // centre the rotated axis title.
            int chartHeight = height - (int) (fontSize * 1.3);
            Paint dc = paint;
            final float leading = fontSize * 0.3f;

            // draw titles
            dc.setColor(backgroundColor);
            // Edit mode uses a fixed sample title, because no live data exists there.
            String titleText = CalveTiaView.this.isInEditMode() ? "TSLA price on Jul 18'14" : m_title;
            float ww = dc.measureText(titleText);
            int chartLeft = bounds.left;
            // Centres the title between the chart's left edge and the view width, with its
            // baseline one leading above the bottom of the bounds.
            c.drawText(titleText, chartLeft + (width - chartLeft - ww) / 2.0F, bounds.bottom - leading, dc);

            String pt;
            if (CalveTiaView.this.isInEditMode()) {
                pt = "Probability";
            } else {
                pt = CalveTiaView.this.getResources().getString(R.string.PROBABILITY);
            }

            float w = dc.measureText(pt);
            // After rotate(-90), canvas x runs up the screen, so the title reads from bottom to
            // top. Drawing at -w/2 after the translation centres it on half the chart height. For
            // example, chartHeight 400 and w 100 make the text span screen y from 250 up to 150,
            // at x = bounds.left + textSize.
            c.save();
            c.rotate(-90);
            c.translate(-chartHeight / 2, 0);
            c.drawText(pt, -w / 2, bounds.left + textSize, dc);
            c.restore();

            drawLastPrice(c, leading);
        }

        @Override
        public void initFromResources(boolean inEditMode, Resources r) {
            super.initFromResources(inEditMode, r);
            // Edit mode uses fixed pixel sizes; otherwise the sizes come from dimension resources.
            m_fontSizeMkt = inEditMode ? 17 : CalveTiaRenderer.resolveDimension(r, R.dimen.pdf_mkt_watermark_font_size);
            m_fontSizeDelayed = inEditMode ? 15 : CalveTiaRenderer.resolveDimension(r, R.dimen.pdf_delayed_watermark_font_size);
            m_delayedColor = CalveTiaRenderer.resolveColor(r, R.color.pdf_delayed_gray);
        }

        /**
         * Index priority: the selected bar first, then the clicked bar when the tap was on its top
         * band, then the last bar, falling back to the clicked bar. The shown value is the custom
         * one if set, else the market one. During a bar-top drag it is shifted by m_dy, so the
         * tooltip follows the finger.
         */
        public ChartTooltip buildTooltip() {
            if (bounds != null) {
                int index;
                if (m_selectedStrikeIndex != -1) {
                    index = m_selectedStrikeIndex;
                } else if (m_barTopClick == Boolean.FALSE) {
                    index = m_clickStrikeIndex;
                } else {
                    index = m_lastStrikeIndex;
                    if (index == -1) {
                        index = m_clickStrikeIndex;
                    }
                }

                // Every source index can be -1 when no bar was hit, so no tooltip is built then.
                if (index >= 0) {
                    CalveTiaData.PdfBar[] data = m_data_source.getData();
                    CalveTiaData.PdfBar item = data[index];
                    Rect rect = new Rect();
                    m_renderer.layoutItem(rect, bounds, item);

                    Double yy = item.getCustomPdfScaled();
                    if (yy == null) {
                        yy = item.getMarketPdfScaled();
                    }

                    if (m_barTopDrag) {
                        yy = toAdjustedValue(yy);
                    }

                    if (yy != null) {
                        int top = bounds.height();
                        // The rect keeps the bar's horizontal span and takes the value's height as
                        // its top, measured down from the chart's own height rather than from
                        // bounds.top.
                        rect.top = top - m_overlay.m_data_source.secondAxis.scaleToPixels(yy, top);

                        String value = item.getStrikeText();
                        // The label shows the bar's strike range up to the next bar's strike. The
                        // last bar shows only its own strike.
                        if (index + 1 < data.length) {
                            value += '-' + data[index + 1].getStrikeText();
                        }

                        String label = m_overlay.m_data_source.secondAxis.format(yy);
                        return new ChartTooltip(value, label, rect);
                    }
                }
            }

            return null;
        }

        /**
         * The custom value wins over the market value. The result is 0.0 when the item is null or
         * has neither value.
         */
        public Double getBarValue(CalveTiaData.PdfBar item) {
            Double yy = 0.0;
            if (item != null) {
                Double customValue = item.getCustomPdfScaled();
                if (customValue == null) {
                    Double marketValue = item.getMarketPdfScaled();
                    if (marketValue != null) {
                        yy = marketValue;
                    }
                } else {
                    yy = customValue;
                }
            }

            return yy;
        }

        public Double getClickedBarValue() {
            return toAdjustedValue(getBarValue(m_clickedBar));
        }

        public Double getBarPrice(CalveTiaData.PdfBar item) {
            return toAdjustedValue(getBarValue(item));
        }

        /**
         * Linear scan for the first bar whose strike exceeds the given one, returning the index
         * just before it. For example, with strikes 10, 15, 20: 17 gives 1, 5 gives -1 (left of
         * every bar) and 25 gives 2. Bars with a null strike never stop the scan.
         */
        public final int findStrikeIndex(double strike) {
            CalveTiaData.PdfBar[] bars = m_chartData.getBars();
            int length = bars.length;
            for (int barIndex = 0; barIndex < length; barIndex++) {
                Double price = bars[barIndex].getStrike();
                if (price != null && price > strike) {
                    return barIndex - 1;
                }
            }

            return length - 1;
        }

        /**
         * Turns the value into pixels, subtracts the drag offset and turns the result back into a
         * value. Pixels count up from the bottom while screen dy grows downward, so dragging down
         * lowers the value. For example, height 400, a value at 200 px and m_dy 50 give the value
         * at 150 px. The int cast truncates to whole pixels.
         */
        public Double toAdjustedValue(Double value) {
            int chartHeight = bounds.height();
            int newY = (int) (m_overlay.m_data_source.secondAxis.scaleToPixels(value, chartHeight) - m_dy);
            return m_overlay.m_data_source.secondAxis.pixelToValue(newY, chartHeight);
        }

        /**
         * Only acts during a bar-top drag, on the selected bar or else the clicked one. It limits
         * dy so the dragged top stays between the chart's bottom and top. For example, height 400
         * and barTop 100 px: dy 150 gives newY -50, so dy becomes 100 and the top lands at the
         * bottom; dy -350 gives newY 450, so dy becomes -300 and the top lands at the top edge.
         */
        public float clampToBarTop(float dy) {
            if (m_barTopDrag) {
                int strikeIndex = m_selectedStrikeIndex;
                if (m_selectedStrikeIndex == -1) {
                    strikeIndex = m_clickStrikeIndex;
                }

                if (strikeIndex != -1) {
                    CalveTiaData.PdfBar item = m_overlay.m_data_source.getData()[strikeIndex];
                    Double customValue = item.getCustomPdfScaled();
                    if (customValue == null) {
                        customValue = item.getMarketPdfScaled();
                    }

                    int chartHeight = bounds.height();
                    int barTop = m_overlay.m_data_source.secondAxis.scaleToPixels(customValue, chartHeight);
                    float newY = barTop - dy;
                    if (newY < 0) {
                        dy = barTop;
                    } else if (newY > chartHeight) {
                        dy = barTop - chartHeight;
                    }
                }
            }

            return dy;
        }

        /**
         * Runs on ACTION_DOWN. It records the down point, the bar under it and how the tap relates
         * to that bar's top; onDrag and onRelease read all of this later.
         */
        public void onTap(float x, float y) {
            CommonUtils2.logDebug("onClick() x=" + x + ", y=" + y);
            if (bounds == null) {
                return;
            }

            int bottom = bounds.bottom;
            // Taps more than half the touch slop below the chart are ignored, leaving the cleared
            // state, so the later drag and release steps see no clicked bar.
            if (y > bottom + m_touchSlop / 2) {
                // tap coordinates out of chart view
                return;
            }

            // While zoomed, a tap on the zoom handle only resets the zoom and starts no bar
            // gesture.
            if (m_scale != 1 && getZoomHandleBounds(paint, bounds).contains((int) x, (int) y)) {
                CalveTiaView.this.resetZoom();
                return;
            }

            // find Y
            int xx = (int) (x - bounds.left);
            CommonUtils2.logDebug(" bounds=" + bounds + "; chartX=" + xx);
            int chartWidth = bounds.width();
            double strike = m_overlay.m_data_source.firstAxis.pixelToValue(xx, chartWidth);
            CommonUtils2.logDebug(" chartWidth=" + chartWidth + "; strike=" + strike);

            // find X
            int strikeIndex = findStrikeIndex(strike);
            CommonUtils2.logDebug(" strikeIndex=" + strikeIndex);
            // A tap left of the first strike gives -1 and records nothing.
            if (strikeIndex != -1) {
                m_touchX = x;
                m_touchY = y;
                CalveTiaData.PdfBar[] data = m_overlay.m_data_source.getData();
                m_clickedBar = data[strikeIndex];
                CommonUtils2.logDebug(" m_clickedBar=" + m_clickedBar);

                // customValue becomes the value whose top is used to classify the tap: the custom
                // one if present, else the market one. topValue is the higher of the two, so
                // m_chartBarClick covers the whole visible bar, including a taller market part.
                Double customValue = m_clickedBar.getCustomPdfScaled();
                Double topValue;
                if (customValue == null) {
                    customValue = m_clickedBar.getMarketPdfScaled();
                    topValue = customValue;
                } else {
                    Double marketValue = m_clickedBar.getMarketPdfScaled();
                    if (marketValue != null) {
                        topValue = Math.max(customValue.doubleValue(), marketValue.doubleValue());
                    } else {
                        topValue = customValue;
                    }
                }

                // This classifies the tap relative to the bar top, with half the touch slop as
                // tolerance on each side. Below the top band, m_barTopClick is TRUE (body). Inside
                // the band it is FALSE (top). Above the band it stays null. onDrag uses this to
                // decide between a bar-top drag and a chart-body drag.
                if (customValue != null) {
                    int chartHeight = bounds.height();
                    int barTop = bottom - m_overlay.m_data_source.secondAxis.scaleToPixels(customValue, chartHeight);
                    // Example with bottom 500, barTop 300 and slop 40: y above 320 counts as the
                    // body (TRUE), y from 281 to 320 as the top (FALSE), and y 280 or less leaves
                    // the field null.
                    if (y > m_touchSlop / 2 + barTop) {
                        CommonUtils2.logDebug("   click on bar body: barTop=" + barTop);
                        m_barTopClick = Boolean.TRUE; // click below bar top
                    } else if (y > barTop - m_touchSlop / 2) {
                        CommonUtils2.logDebug("   click on bar top: barTop=" + barTop);
                        m_barTopClick = Boolean.FALSE; // click around bar top
                    }

                    int highestTop = bottom - m_overlay.m_data_source.secondAxis.scaleToPixels(topValue, chartHeight);
                    // Example: if the taller of the two tops is at y 250 with slop 40, any tap
                    // with y above 230 counts as a tap on the bar.
                    m_chartBarClick = (y > highestTop - m_touchSlop / 2);

                    // Indices are recorded only when the bar has some value. Otherwise
                    // m_clickedBar is set but both indices stay -1.
                    m_clickStrikeIndex = strikeIndex;
                    m_lastStrikeIndex = strikeIndex;
                    CommonUtils2.logDebug("    m_clickStrikeIndex=" + m_clickStrikeIndex);
                }
            }
        }

        /**
         * Runs on ACTION_MOVE. It updates the drag offsets and, on the first move that qualifies,
         * picks the gesture mode. Any mode it starts stays on for the rest of the gesture.
         */
        public void onDrag(float x, float y) {
            CommonUtils2.logDebug("onDrag() x=" + x + ", y=" + y + "; scale=" + m_scale);

            if (bounds == null || m_clickedBar == null || m_barEditor != null) {
                return; // no click (!)
            }

            int left = bounds.left;
            // do not drag past chart visible area
            final boolean applyLimitsToDrag = !m_barTopDrag && !m_chartBodyDrag && !m_zoomPan;
            // The position is clamped to the chart only until a mode starts, so an active drag can
            // follow the finger past the edges.
            if (applyLimitsToDrag) {
                x = clampToRange(x, left, bounds.right);
            }
            if (applyLimitsToDrag) {
                y = clampToRange(y, bounds.top, bounds.bottom);
            }
            float dx = x - m_touchX;
            // dy is clamped before it is stored, so the tooltip, the bar drawing and the final
            // value all see the same limited offset.
            float dy = clampToBarTop(y - m_touchY);

            m_dx = dx;
            m_dy = dy;
            CommonUtils2.logDebug(" dx=" + dx + ", dy=" + dy + ";  distance=" + getDragDistance() + ",  need=" + m_dragThreshold);

            // check if bar top drag can be started
            if (!m_barTopDrag) {

                // In single-bar edit mode any vertical movement, however small, starts dragging
                // the selected bar's top. Elsewhere a top drag starts only after the tap hit the
                // top band and the vertical movement passes the threshold.
                if (m_selectedStrikeIndex != -1 && m_dy.floatValue() != 0) {
                    m_barTopDrag = true;
                    CommonUtils2.logDebug("  BarTopDrag started - without tolerance");
                } else if (m_barTopClick == Boolean.FALSE && Math.abs(m_dy.floatValue()) > m_dragThreshold) {
                    // BarTop direction is selected
                    m_barTopDrag = true;
                    CommonUtils2.logDebug("  BarTopDrag started with tolerance " + m_dragThreshold);
                }
            }

            // check if chart body drag can be started
            if (!m_barTopDrag) {

                // Body drags only exist at scale 1. When zoomed, a horizontal move past the
                // threshold pans the chart instead.
                if (m_scale == 1) {

                    // BarTop direction is selected, single bar is not selected and no chart body
                    // dragging yet and drag distance is not too short -> we can start chart body drag

                    final boolean allowChartBodyDrag = m_barTopClick == Boolean.TRUE // cannot edit custom data of one bar and all other
                            && m_selectedStrikeIndex == -1 // cannot edit custom data of one bar
                            && !m_chartBodyDrag // just started
                            && isDragBeyondThreshold();
                    if (allowChartBodyDrag) {
                        CommonUtils2.logDebug("  ChartDrag started");
                        m_chartBodyDrag = true;
                        m_selectedStrikeIndex = -1;
                    }
                } else {
                    // zoomed mode
                    if (Math.abs(m_dx.floatValue()) > m_dragThreshold) {
                        m_zoomPan = true;
                        CommonUtils2.logDebug(" ZoomPan started. m_dx=" + m_dx + "; need " + m_dragThreshold);
                    }
                }
            }

            // During a pan m_scaleOffsetX holds dx. With the start values reset after the pinch,
            // getCurrentScaleOffset returns dx plus the committed offset. For example, committed
            // -200 and dx 50 give -150 before clamping. The visible-bar cache is cleared so the y
            // axis follows the newly visible bars.
            if (m_zoomPan) {
                m_scaleOffsetX = m_dx;
                CommonUtils2.logDebug(" scaleX set to " + m_scaleOffsetX);
                m_renderer.clearVisibleBars(); // need recompute axes
            }
        }

        /**
         * Runs on ACTION_UP and ends the gesture by mode. A pan commits its offset. In single-bar
         * mode a top drag yields a BAR change, while a tap either moves or clears the selection.
         * In normal mode a body drag yields a COMBO change, a top drag a BAR change for the
         * clicked bar, and a tap selects or clears.
         */
        public void onRelease(float x, float y) {
            CommonUtils2.logDebug("onRelease() x=" + x + ", y=" + y
                    + "; clickedBar=" + m_clickedBar + ", selectedStrikeIndex=" + m_selectedStrikeIndex
                    + "; scale=" + m_scale);

            CommonUtils2.logDebug("onRelease() clickedBar=" + m_clickedBar);

            // A gesture that started off any bar clears the selection as well.
            if (m_clickedBar == null) {
                m_selectedStrikeIndex = -1;
                CalveTiaView.this.clearTouchState();
                return;
            }

            CalveTiaUserChanges userChanges = null;

            if (m_zoomPan) {
                // Folds the pan into the committed offset and zeroes the live part, so
                // getCurrentScaleOffset returns the same value afterwards and the chart does not
                // jump.
                m_scaleOffset = getCurrentScaleOffset();
                m_scaleOffsetX = 0;
                CommonUtils2.logDebug("  ZoomPan: apply dx=" + m_dx + " to scaleOffset, new value=" + m_scaleOffset);
            } else if (m_selectedStrikeIndex != -1) {

                // we are in single bar edit mode

                CalveTiaData.PdfBar selectedBar = m_overlay.m_data_source.getData()[m_selectedStrikeIndex];
                CommonUtils2.logDebug(" we are in single bar edit mode. m_isBarTopDrag=" + m_barTopDrag + ", selectedBar=" + selectedBar);

                if (m_barTopDrag) {

                    // modify selected bar

                    Double customValue = getBarPrice(selectedBar);
                    CommonUtils2.logDebug(" single bar change. customValue=" + customValue
                            + "; refStrikeWidth=" + m_chartData.getFinalValue());

                    if (customValue != null) {
                        double refStrikeWidth = m_chartData.getFinalValue();

                        // The dragged value is divided by the chart data's final value before it
                        // is sent. For example, 0.06 with a final value of 6 gives 0.01.
                        Double customValueAdjusted = customValue / refStrikeWidth;
                        Double barStrike = selectedBar.getStrike();

                        CommonUtils2.logDebug(" bar change; selectedBarStrike=" + barStrike
                                + "; customValue=" + customValue + "; customValueAdjusted=" + customValueAdjusted);

                        userChanges = new CalveTiaUserChanges(barStrike, customValueAdjusted, CalveTiaUserChanges.PdfModType.BAR);
                    }
                } else {
                    // just click on other bar
                    int chartWidth = bounds.width();
                    // The selected bar's middle is its strike plus half its delta. For example,
                    // strike 100 and delta 5 give 102.5, which is then converted to chart pixels.
                    Double selectedBarStrike = selectedBar.getStrike() + selectedBar.getDelta() / 2.0;
                    int selectedBarMid = m_overlay.m_data_source.firstAxis.scaleToPixels(selectedBarStrike, chartWidth);
                    CommonUtils2.logDebug("  selectedBarStrike=" + selectedBarStrike + ", selectedBarMid=" + selectedBarMid);

                    final float xDelta = Math.abs(x - (bounds.left + selectedBarMid));
                    // The release x, not the down x, is compared with that middle. A release
                    // within the drag threshold keeps the current selection.
                    final boolean otherBarTap = xDelta > m_dragThreshold;

                    CommonUtils2.logDebug("   xDelta=" + xDelta + "; need=" + m_dragThreshold
                            + ", otherBarTap=" + otherBarTap
                            + "; m_chartBarClick=" + m_chartBarClick);

                    if (otherBarTap) {
                        if (m_chartBarClick) {
                            m_selectedStrikeIndex = m_clickStrikeIndex;
                            CommonUtils2.logDebug("    select other single bar: m_clickStrikeIndex=" + m_clickStrikeIndex);
                        } else {
                            CommonUtils2.logDebug("    reset single bar edit mode");
                            m_selectedStrikeIndex = -1;
                        }
                    }
                }
            } else {
                // we are in normal mode

                CommonUtils2.logDebug(" we are in normal mode. m_clickStrikeIndex=" + m_clickStrikeIndex
                        + "; m_isBarTopDrag=" + m_barTopDrag + "; m_isChartBodyDrag=" + m_chartBodyDrag);

                if (m_chartBodyDrag) {

                    CommonUtils2.logDebug("  chart body Drag; m_dx=" + m_dx + "; m_dy=" + m_dy
                            + "; isChartBodyDrag=" + m_chartBodyDrag);

                    final int chartWidth = bounds.width();
                    // Both ends go through the same linear mapping, so their difference depends
                    // only on dx. For example, width 500, scale 1 and range 100 turn dx 50 into a
                    // strike delta of 10.
                    final double startStrike = m_overlay.m_data_source.firstAxis.pixelToValue((int) m_touchX, chartWidth);
                    final double endStrike = m_overlay.m_data_source.firstAxis.pixelToValue((int) (m_touchX + m_dx), chartWidth);
                    final double strikeDelta = endStrike - startStrike;
                    CommonUtils2.logDebug("   startStrike=" + startStrike + "; endStrike=" + endStrike
                            + ";  strikeDelta=" + strikeDelta);

                    double finalValue = m_chartData.getUpperBound();
                    // The vertical drag is scaled by one fifth of the data's upper bound. For
                    // example, dy 20 with an upper bound of 0.5 gives 2.0. A downward drag gives a
                    // positive value.
                    final double newVol = m_dy / 5.0F * finalValue;
                    CommonUtils2.logDebug("    volIncrement=" + finalValue + ";  volatilityChange=" + newVol);
                    userChanges = new CalveTiaUserChanges(Double.valueOf(newVol), Double.valueOf(strikeDelta), CalveTiaUserChanges.PdfModType.COMBO);
                } else if (m_barTopDrag) {

                    // The clicked bar's value is shifted by the clamped m_dy, so the value sent
                    // matches the top drawn during the drag.
                    Double customValue = getClickedBarValue();
                    CommonUtils2.logDebug("  single bar change. customValue=" + customValue
                            + "; refStrikeWidth=" + m_chartData.getFinalValue());

                    if (customValue != null) {

                        double refStrikeWidth = m_chartData.getFinalValue();

                        Double customValueAdjusted = customValue / refStrikeWidth;
                        Double strike = m_clickedBar.getStrike();
                        CommonUtils2.logDebug("   bar change; strike=" + strike + "; customValue=" + customValue
                                + "; customValueAdjusted=" + customValueAdjusted);

                        userChanges = new CalveTiaUserChanges(strike, customValueAdjusted, CalveTiaUserChanges.PdfModType.BAR);
                    }
                } else {
                    CommonUtils2.logDebug("  just tap on bar. m_chartBarClick=" + m_chartBarClick
                            + "; m_clickStrikeIndex=" + m_clickStrikeIndex);

                    // just tap on bar
                    if (m_chartBarClick) {
                        // tap on selected bar
                        CommonUtils2.logDebug("    select single clicked bar: m_clickStrikeIndex=" + m_clickStrikeIndex);
                        m_selectedStrikeIndex = m_clickStrikeIndex;
                    } else {
                        CommonUtils2.logDebug("    reset selected bar");
                        m_selectedStrikeIndex = -1; // no dragging just tap on selected bar
                    }
                }
            }

            CommonUtils2.logDebug("  userChanges=" + userChanges);

            // After a change is sent, touch state is kept until finishLoading, so the dragged
            // drawing stays on screen while the chart reloads. Without a change or listener, the
            // gesture is simply cleared.
            if (userChanges != null && m_changeListener != null) {
                m_changeListener.onUserChanges(userChanges);
                m_loading = true;
                CalveTiaView.this.postInvalidate();
            } else {
                CalveTiaView.this.clearTouchState();
            }
        }

        /**
         * getAction is compared without masking, so other actions, such as secondary pointer
         * events, only trigger the redraw.
         */
        public void onTouch(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                onTap(x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                onDrag(x, y);
            } else if (action == MotionEvent.ACTION_UP) {
                onRelease(x, y);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                CalveTiaView.this.clearTouchState();
            }

            CalveTiaView.this.invalidate();
        }

        /**
         * Builds the header at the top right from right to left. Each drawRightAlignedText returns
         * the new left edge, and groups are separated by one leading. A gray DELAYED or CLOSED
         * note is drawn one line lower at the right edge, but only when the last value is not
         * empty.
         */
        public void drawLastPrice(Canvas c, float leading) {
            Paint dc = paint;
            // draw last price, change etc
            dc.setTextSize(m_fontSizeMkt);
            float y = bounds.top + m_fontSizeMkt * 1.2f;
            int xxRight = bounds.right;
            if (CalveTiaView.this.isInEditMode()) {
                final String text = "TSLA Last: 230.15";
                c.drawText(text, xxRight - dc.measureText(text) - leading, y, dc);
            } else {
                PdfSymbolInfoReply requestInfo = PdfContractManager.getInstance().getRequestInfo();
                if (requestInfo != null) {
                    // The getters are used as they stand. BaseUtils.notNull makes each one a
                    // string the emptiness checks can read.
                    String lastPrice = BaseUtils.notNull(requestInfo.getSymbol());
                    String priceChange = BaseUtils.notNull(requestInfo.getExpiry());
                    String priceChangePercent = BaseUtils.notNull(requestInfo.getStrategyId());
                    float right = xxRight;
                    float xStop;
                    if (BaseUtils.isNotEmpty(priceChangePercent)) {
                        xStop = drawRightAlignedText(c, right - leading, y, ")");
                        xStop = drawRightAlignedText(c, xStop, y, priceChangePercent);
                        xStop = drawRightAlignedText(c, xStop, y, "(");
                    } else {
                        xStop = right;
                    }

                    if (BaseUtils.isNotEmpty(priceChange)) {
                        xStop = drawRightAlignedText(c, xStop - leading, y, priceChange);
                        xStop = drawRightAlignedText(c, xStop, y, AndroidResources.getString(R.string.CHANGE_PRICE) + ": ");
                    }

                    if (BaseUtils.isNotEmpty(lastPrice)) {
                        dc.setColor(backgroundColor);
                        xStop = drawRightAlignedText(c, xStop - leading, y, lastPrice);
                        drawRightAlignedText(c, xStop, y, AndroidResources.getString(R.string.LAST) + ": ");

                        String marketDataAvail = requestInfo.getDescription();
                        final int delayedTextId;
                        // DELAYED is shown unless the market data is realtime or frozen, CLOSED
                        // when the isZ check passes, and otherwise no note.
                        if (!MarketDataAvailability.isRealtimeOrFrozen(marketDataAvail)) {
                            delayedTextId = R.string.DELAYED;
                        } else if (MarketDataAvailability.isZ(marketDataAvail)) {
                            delayedTextId = R.string.CLOSED;
                        } else {
                            delayedTextId = -1;
                        }

                        if (delayedTextId != -1) {
                            dc.setColor(m_delayedColor);// delayed
                            dc.setTextSize(m_fontSizeDelayed);
                            drawRightAlignedText(c, right - leading, y + m_fontSizeDelayed * 1.2f, AndroidResources.getString(delayedTextId));
                        }
                    }
                }
            }
        }

        /**
         * Draws right aligned text without text wrapping.
         *
         * @param c      of type Canvas
         * @param rightX of type float
         * @param y      of type float
         * @param text   text to draw
         * @return offset in pixels where the text was drawn.
         */
        public float drawRightAlignedText(Canvas c, float rightX, float y, String text) {
            // Returns the left edge so calls can be chained leftward. For example, rightX 300 and
            // a 40 px text draw at 260 and return 260.
            float leftX = rightX - paint.measureText(text);
            c.drawText(text, leftX, y, paint);
            return leftX;
        }

        /**
         * Called while a pinch is running, so a half-started tap or drag is dropped rather than
         * finished.
         */
        public void cancelTouch() {
            CalveTiaView.this.clearTouchState();
        }
    }

    /**
     * Example with min 10 and max 100: 5 gives 10 and 150 gives 100. If min is greater than max,
     * the result is max.
     */
    public static float clampToRange(float value, int min, int max) {
        if (value < min) {
            value = min;
        }

        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Inner x-axis class, so it reads the view's m_scale and pan offset directly. Both conversions
     * below include the zoom.
     */
    public class StrikeAxis extends PdfSeriesChart.PdfAxis<CalveTiaData.PdfBar> {
        public StrikeAxis(double min, double max, double interval, String format) {
            super(min, max, interval, format);
        }

        @Override
        public int measureStart(Rect chartRect, Paint dc) { // leave chart area unchanged
            return (int) (dc.getTextSize() * 1.3);
        }

        @Override
        public void drawStart(Paint dc, Canvas c, CalveTiaData.PdfBar[] data, Rect chartRect, int leftOffset) {
            // Puts a 4 px tick and a centred strike label at each bar's strike except the first.
            // Labels are placed greedily from left to right: one is drawn only if it fits inside
            // the chart and starts after the previous label plus half the font size, so crowded
            // labels are skipped.
            dc.setColor(WHITE);

            int left = chartRect.left;
            int xStop = chartRect.right;
            int y2 = chartRect.bottom;
            int width = chartRect.width();
            int y = y2 + (int) (dc.getTextSize() * 1.1);
            int xEnd = left;

            // draw tick strikes and strike labels
            for (int i_data = 0; i_data < data.length; i_data++) {
                CalveTiaData.PdfBar bar = data[i_data];
                Double strikeD = bar.getStrike();
                if (i_data > 0) {

                    int px = left + scaleToPixels(strikeD, width);
                    if ((px >= left) && (px <= xStop)) {

                        float tx = px;
                        c.drawLine(tx, y2, tx, y2 + 4, dc);

                        String longStrike = bar.getStrikeText();
                        int labelHalf = (int) dc.measureText(longStrike) / 2;
                        int labelLeft = px - labelHalf;
                        int labelRight = px + labelHalf;

                        if (labelLeft >= xEnd && labelRight <= xStop) {
                            c.drawText(longStrike, labelLeft, y, dc);
                            xEnd = labelRight + m_fontSize / 2;
                        }
                    }
                }
            }
        }

        /**
         * Computes pixel = width * scale / range * (x - min) + offset. A null value maps to the
         * offset, the position of min. For example, width 500, scale 2, range 0 to 100 and offset
         * -250 put x = 50 at 250.
         */
        @Override
        public int scaleToPixels(Double x, int chartWidth) {
            double scaleValue = getCurrentScaleOffset();
            if (x == null) {
                return (int) scaleValue;
            }

            double range = max - min;
            return (int) (chartWidth * m_scale / range * (x - min) + scaleValue);
        }

        /**
         * Inverse of scaleToPixels. With the same numbers, pixel 250 maps back to 0 + (250 + 250)
         * / 1000 * 100 = 50.
         */
        @Override
        public double pixelToValue(int x, int chartWidth) {
            float scaledWidth = chartWidth * m_scale;
            double aValuePx = getCurrentScaleOffset();
            double bValue = max;
            double aValue = min;
            return aValue + (x - aValuePx) / scaledWidth * (bValue - aValue);
        }
    }

    /**
     * Keeps the content under the pinch focus fixed: the content position at the start focus is
     * scaled by the ratio and placed under the current focus. For example, width 500, committed
     * offset 0 and a pinch at x 200 from 1 to 2 give 200 - 200 * 2 = -200. The result is clamped
     * so it is never above 0 and never below width - scale * width, which is -500 here.
     */
    private float getCurrentScaleOffset() {
        float scaleRatio = m_scale / m_scaleStart;
        float offset = m_scaleOffsetX - (m_scaleStartX - m_scaleOffset) * scaleRatio;
        if (offset > 0) {
            return 0;
        }

        CalveTiaRenderer overlay = m_overlay;
        // Before a chart exists there is no width, so only the clamp at 0 applies.
        if (overlay == null || overlay.bounds == null) {
            return offset;
        }

        // do not pan past the right edge of the zoomed chart
        float chartWidth = overlay.bounds.width();
        float minOffset = chartWidth - m_scale * chartWidth;
        return offset < minOffset ? minOffset : offset;
    }

    /**
     * Series that draws the bars, keeps the set of visible bars and rebuilds the y axis from their
     * maximum, so zooming also rescales the chart vertically.
     */
    public class BarsRenderer extends PdfSeriesChart.PdfSeries<CalveTiaData.PdfBar> {
        /**
         * Chart height and curve exponent for the current frame. drawItems sets both before any
         * bar is drawn, and drawBar uses them for the body-drag preview.
         */
        public double m_height;
        public double m_baseLog;
        public Path m_currentPath;
        public PointF m_markerLocation;
        public CalveTiaData.PdfBar[] m_visible_data; // cached value after last change in chart zoom (!)
        public ProbabilityAxis m_probabilityAxis;

        public BarsRenderer(PdfSeriesChart.PdfAxis<CalveTiaData.PdfBar> x, ProbabilityAxis y, CalveTiaData.PdfBar[] data) {
            super(x, y, data);
            m_probabilityAxis = y;
        }

        /**
         * The visible data must be built first, because it can replace the probability axis.
         * Picking tick steps before that would tune an axis that is then thrown away.
         */
        @Override
        public void applyMargins(Rect rect, Set<PdfSeriesChart.PdfAxis<?>> axes, Paint dc) {
            super.applyMargins(rect, axes, dc);
            getVisibleData(rect, (CalveTiaData.PdfBar[]) data);
            m_probabilityAxis.adjustToNiceNumbers(rect, dc);
        }

        @Override
        public void drawItems(Canvas c, Paint dc, Rect chartRect, int width, int height) {

            m_height = chartRect.height();
            // Exponent 2^(-dy / height). dy 0 gives 1, which leaves the preview on the bars;
            // dragging up by half the height gives about 1.414.
            m_baseLog = Math.pow(2.0, m_dy * -1.0F / m_height);

            // Reset each frame. drawBar adds one point per bar during a body drag, and the line is
            // then stroked dashed and clipped to the chart.
            m_currentPath = null;
            super.drawItems(c, dc, chartRect, width, height);
            if (m_currentPath != null) {
                c.save();
                c.clipRect(chartRect);
                dc.setStrokeWidth(5);
                dc.setPathEffect(DASH_EFFECT);
                dc.setStrokeCap(Paint.Cap.ROUND);
                dc.setStyle(Paint.Style.STROKE);
                dc.setColor(WHITE);
                c.drawPath(m_currentPath, dc);
                // The path effect and stroke width are reset because the same paint is used for
                // later drawing.
                dc.setPathEffect(null);
                dc.setStrokeWidth(0);
                c.restore();
            }

            if (m_loading) {
                drawLoadingText(c, chartRect, width, height);
            }

            // drawBar sets the marker while the bars are drawn. It is painted last, above
            // everything else, and cleared for the next frame.
            if (m_markerLocation != null) {
                drawHighlight(c, dc, m_markerLocation.x, m_markerLocation.y);
            }

            m_markerLocation = null;

            float drwItemsX = chartRect.left;
            if (!isInEditMode() && Control.getInstance().isDebugMode()) {
                // for testing purposes
                float drwItemsY = m_grayPaint.getTextSize() + 5;
                c.drawText("Scale:" + m_scaleListener.getScale(), drwItemsX, drwItemsY, m_grayPaint);
                if (m_scaleListener.getFocusX() > -1) {
                    float x = m_scaleListener.getFocusX();
                    float y = m_scaleListener.getFocusY();
                    float len = 10;
                    c.drawLine(x - len, y, x + len, y, m_grayPaint);
                    c.drawLine(x, y - len, x, y + len, m_grayPaint);
                }
            }

            if (m_barEditor != null) {
                m_barEditor.draw(c, dc, chartRect);
            }

            // Uses the same bounds onTap hit-tests, so the visible handle and its tap area match.
            if (m_scale != 1) {
                Rect zoomHandleBounds = getZoomHandleBounds(dc, chartRect);
                m_zoomHandle.setBounds(zoomHandleBounds);
                m_zoomHandle.draw(c);
            }
        }

        /**
         * Sets only the horizontal span: left at the strike, right at strike plus delta, both
         * offset by the chart's left edge. A null strike puts both edges at the pan offset.
         */
        public void layoutItem(Rect rect, Rect chartRect, CalveTiaData.PdfBar item) {
            int chartWidth = chartRect.width();
            final Double strikeD = item.getStrike();
            rect.left = chartRect.left + firstAxis.scaleToPixels(strikeD, chartWidth);
            final Double strikeNextD = strikeD != null ? strikeD + item.getDelta() : null;
            rect.right = chartRect.left + firstAxis.scaleToPixels(strikeNextD, chartWidth);
        }

        /**
         * Rebuilt only after clearVisibleBars. It keeps bars whose span overlaps 0 to the chart
         * width in zoomed pixels and sets the y maximum to 1.15 times the largest visible value.
         * For example, a visible maximum of 0.08 gives 0.092. The previous m_maxValue is carried
         * over, so label widths are still measured against the original maximum.
         */
        public CalveTiaData.PdfBar[] getVisibleData(Rect chartRect, CalveTiaData.PdfBar[] data) {
            if (m_visible_data == null) {
                int chartWidth = chartRect.width();
                List<CalveTiaData.PdfBar> tmpData = new ArrayList<>();

                for (CalveTiaData.PdfBar item : data) {
                    Double strikeD = item.getStrike();
                    final Double strikeNextD = strikeD != null ? strikeD + item.getDelta() : null;
                    // Right edge at or past 0 and left edge before the width, so partly visible
                    // bars at either side are kept.
                    if (firstAxis.scaleToPixels(strikeNextD, chartWidth) >= 0
                            && firstAxis.scaleToPixels(strikeD, chartWidth) < chartWidth) {
                        tmpData.add(item);
                    }
                }

                m_visible_data = tmpData.toArray(new CalveTiaData.PdfBar[tmpData.size()]);
                double maxY = CalveTiaData.computeMaxPdf(m_visible_data) * 1.15;
                // Both secondAxis and m_probabilityAxis are replaced, so the base series and this
                // renderer share the new axis.
                secondAxis = m_probabilityAxis = new ProbabilityAxis(maxY, m_probabilityAxis.m_maxValue, 0.02, "0%");
            }

            return m_visible_data;
        }

        /**
         * Red dot with radius m_arrowSize at the marker. Outside a bar-top drag, arrows pointing
         * up and down are added, the second being the first rotated 180 degrees about the point.
         */
        public void drawHighlight(Canvas c, Paint dc, float x, float y) {
            dc.setColor(MARKER_RED);
            dc.setStyle(Paint.Style.FILL);
            c.drawOval(new RectF(x - m_arrowSize, y - m_arrowSize, m_arrowSize + x, m_arrowSize + y), dc);
            if (!m_barTopDrag) {
                Path path = new Path();
                m_arrowPath.offset(x, y, path);
                c.drawPath(path, dc);
                Matrix m = new Matrix();
                m.setRotate(180, x, y);
                path.transform(m);
                c.drawPath(path, dc);
            }
        }

        /**
         * axisY is the market top and resY the custom top, both measured down from the chart
         * height. The band between them gets the negative or positive color, and the base below
         * the lower top gets the bar fill. For example, height 400, market 100 px and custom 150
         * px give axisY 300 and resY 250, so 250 to 300 is drawn in the negative color and 300 to
         * 400 in the fill.
         */
        public void drawBar(Canvas c, Paint dc, int height, int i_item, CalveTiaData.PdfBar item, int left, int right) {
            Double axisValue = item.getMarketPdfScaled();
            Double customValue = item.getCustomPdfScaled();
            if (axisValue != null || customValue != null) {
                int axisY = height - secondAxis.scaleToPixels(axisValue, height);
                final boolean isSelected = i_item == m_selectedStrikeIndex;
                final boolean isClicked = i_item == m_clickStrikeIndex;
                final boolean isLast = i_item == m_lastStrikeIndex;
                // A bar is highlighted when it is the selected one or, with nothing selected, the
                // last bar touched. Nothing is highlighted during a body drag or a pinch.
                final boolean rightColor = !m_chartBodyDrag //will highlight all bars if changing all
                    && !m_scaleDetector.isInProgress()
                    && (m_selectedStrikeIndex != -1 ? isSelected : isLast // highlight last clicked before m_selectedStrikeIndex selected
                );
                int color = rightColor ? BAR_FILL_SELECTED : BAR_FILL;

                int valuePx = secondAxis.scaleToPixels(customValue != null ? customValue : axisValue, height);
                int resY = height - valuePx;
                // Only the bar being dragged follows m_dy: the selected bar in single-bar mode,
                // otherwise the clicked bar.
                final boolean allowYDrag = m_barTopDrag && (m_selectedStrikeIndex == -1 ? isClicked : isSelected);

                if (allowYDrag) {
                    resY = (int) (resY + m_dy.floatValue());
                }

                if (resY < axisY) {
                    fillRect(c, dc, left, resY, right, axisY, rightColor ? BAR_NEGATIVE_SELECTED : BAR_NEGATIVE);
                    fillRect(c, dc, left, axisY, right, height, color);
                    drawHorizontalLine(c, dc, left, resY, right, axisY, MARKER_RED); // custom
                    drawHorizontalLine(c, dc, left, axisY, right, height, BAR_OUTLINE); // market
                } else if (resY > axisY) {
                    fillRect(c, dc, left, axisY, right, resY, rightColor ? BAR_POSITIVE_SELECTED : BAR_POSITIVE);
                    fillRect(c, dc, left, resY, right, height, color);
                    drawHorizontalLine(c, dc, left, axisY, right, resY, BAR_OUTLINE); // market
                    drawHorizontalLine(c, dc, left, resY, right, height, MARKER_RED); // custom
                } else {
                    fillRect(c, dc, left, axisY, right, height, color);
                    // draw equal market and custom PDF line
                    drawHorizontalLine(c, dc, left, axisY, right, height, MARKER_RED);
                }

                if (isSelected || allowYDrag) {
                    m_markerLocation = new PointF((left + right) / 2.0F, resY);
                }

                // Preview point at y = resY + valuePx - (2 * valuePx / height)^baseLog * height /
                // 2, shifted right by dx. For example, height 400, valuePx 100 and baseLog 2 give
                // 0.5^2 * 200 = 50, so the point lies 50 px below resY. Points are joined in
                // drawing order into one line.
                if (m_chartBodyDrag) {
                    final int x = (int) ((right + left) / 2 + m_dx);
                    final float y = (float) (resY + (Math.pow(valuePx * 2 / m_height, m_baseLog) * m_height / 2.0 - valuePx) * -1.0);
                    Path currentPath = m_currentPath;
                    if (currentPath == null) {
                        m_currentPath = new Path();
                        m_currentPath.moveTo(x, y);
                    } else {
                        currentPath.lineTo(x, y);
                    }
                }
            }
        }

        @Override
        public void drawItem(Canvas c, Paint dc, int i_item, CalveTiaData.PdfBar item, Rect rect, Rect chartRect) {
            // Bars wholly left or right of the chart are laid out but not drawn.
            layoutItem(rect, chartRect, item);
            int left = rect.left;
            int right = rect.right;
            int chartLeft = chartRect.left;
            if (left < chartRect.right && right > chartLeft) {
                drawBar(c, dc, chartRect.height(), i_item, item, left, right);
            }
        }

        // Invoke this after any zoom or pan operation
        public void clearVisibleBars() {
            m_visible_data = null;
        }
    }

    /**
     * Opaque ARGB packing; for example rgb(255, 0, 0) is 0xFFFF0000. Components are not masked, so
     * each must be in the range 0 to 255.
     */
    public static int rgb(int r, int g, int b) {
        return (0xff << 24 |//opaque
                r << 16 |//red
                g << 8 |//green
                b);//blue
    }

    public float mmToPx(float mm) {
        // Uses the display metrics, so the same length in millimetres gives more pixels on denser
        // screens.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, getResources().getDisplayMetrics());
    }

    /**
     * Passes 1 and 5 to the base listener. The view reads the listener's scale and focus through
     * getScale and getFocusX.
     */
    public class ScaleListener extends BoundedScaleListener {

        public ScaleListener() {
            super(1, 5);
        }

        @Override
        public void onScaled() {
            // Live update during a pinch. The current focus feeds the offset formula, so moving
            // the fingers also pans the chart.
            m_scale = getScale();
            m_scaleOffsetX = getFocusX();
            CommonUtils2.logDebug(" onScale() scale=" + m_scale + "; scaleStartX=" + m_scaleStartX
                    + "; m_scaleX=" + m_scaleOffsetX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            refreshChart();
        }

        @Override
        public void onScaleStarted() {
            // Records the starting scale and focus. With a ratio of 1 and the focus equal to the
            // start focus, the offset formula returns exactly the committed offset, so the chart
            // does not jump when a pinch begins.
            m_scale = getScale();
            m_scaleStart = m_scale;
            m_scaleOffsetX = getFocusX();
            m_scaleStartX = m_scaleOffsetX;
            CommonUtils2.logDebug(" onScaleBegin() scale=" + m_scale + "; scaleStart=" + m_scaleStart
                    + "; scaleStartX=" + m_scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            refreshChart();
        }

        @Override
        public void onScaleFinished() {
            m_scale = getScale();
            m_scaleOffsetX = getFocusX();
            CommonUtils2.logDebug(" onScaleEnd() scale=" + m_scale + "; scaleStartX=" + m_scaleStartX
                    + "; m_scaleX=" + m_scaleOffsetX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());

            // The offset is computed before the start values are reset. With the start x at 0 and
            // the ratio at 1, the formula then gives back the same committed offset.
            m_scaleOffset = getCurrentScaleOffset();
            m_scaleStart = m_scale;
            m_scaleOffsetX = 0;
            m_scaleStartX = 0;
            CommonUtils2.logDebug("  apply scale=" + m_scale + "; scaleStartX=" + m_scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            refreshChart();
        }
    }

    /**
     * Clears the visible-bar cache so the axes are recomputed, redraws, and asks the chart
     * listener to rebuild the background.
     */
    public void refreshChart() {
        m_renderer.clearVisibleBars();
        invalidate();
        m_chartListener.refreshBackground(); // will create new chart background
    }

    /**
     * Compares the full two-dimensional drag distance with the threshold, unlike the mode checks
     * in onDrag that use a single axis.
     */
    public boolean isDragBeyondThreshold() {
        return getDragDistance() >= m_dragThreshold;
    }

    /**
     * Drops the chart and its data. onDraw then shows the loading text while a contract is
     * pending, and touches are ignored until a chart is loaded again.
     */
    public void loading() {
        CommonUtils2.logDebug("CalveTiaView.loading()");
        m_overlay = null;
        m_chartData = null;
        clearTouchState();

        postInvalidate();
    }

    public void invalidateView() {
        invalidate();
    }

    public Rect getZoomHandleBounds(Paint dc, Rect rect) {
        // Inset from the chart's top-left corner by half the text size and sized to the drawable's
        // minimum size.
        int border = (int) (dc.getTextSize() / 2);
        int left = rect.left + border;
        int top = rect.top + border;
        return new Rect(left, top, m_zoomHandle.getMinimumWidth() + left, m_zoomHandle.getMinimumHeight() + top);
    }

    public void drawLoadingText(Canvas c, Rect rect, int width, int height) {
        float yy = m_grayPaint.getTextSize();
        String LOADING = AndroidResources.getString(R.string.LOADING_);
        float ww = m_grayPaint.measureText(LOADING);
        // With a rect, the text sits just inside the chart's top-left corner; without one, it is
        // placed near the middle of the whole view.
        c.drawText(LOADING,
                rect != null ? rect.left + yy / 2 : (width - ww) / 2,
                rect != null ? rect.top + yy : (height - yy) / 2,
                m_grayPaint);
    }

    @Override
    public void onDraw(Canvas c) {
        if (!isInEditMode()) {
            CommonUtils2.logDebug("CalveTiaView.onDraw() APdfManager.chartLoading=" +
                    PdfContractManager.getInstance().isContractPending() + ", calveTia=" + m_overlay
                    + "; chartData=" + PdfContractManager.getInstance().getChartChanges());
        }

        int width = getWidth();
        int height = getHeight();

        // draw background
        c.drawRect(0, 0, width, height, m_blackPaint);

        // Without a chart, the view stays black unless a contract is pending, in which case the
        // loading text is shown.
        if (m_overlay != null) {
            m_overlay.draw2(c, width, height);
        } else if (PdfContractManager.getInstance().isContractPending()) {
            // show loading text in place of chart
            drawLoadingText(c, null, width, height);
        }
    }

    // D-pad down toggles the bar editor
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The editor is created with the current scale. The key is still passed to super, so
            // default key handling continues.
            m_barEditor = (m_barEditor == null) ? new BarEditor(this, m_scale) : null;
            postInvalidate();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing the event means no further events of that gesture are delivered while a change
        // is pending.
        if (m_loading) {
            return false;
        }

        BarChartOverlay overlay = m_overlay;
        if (overlay != null) {

            // The bar editor takes every event when present. Otherwise the scale detector sees
            // each event first, and the overlay's gesture is cancelled while a pinch runs.
            if (m_barEditor != null) {
                m_barEditor.onTouchEvent(event);
            } else if (m_scaleDetector != null) {
                m_scaleDetector.onTouchEvent(event);
                if (m_scaleDetector.isInProgress()) {
                    m_overlay.cancelTouch();
                } else {
                    m_overlay.onTouch(event);
                }
            } else {
                overlay.onTouch(event);
            }

            // call chart recalculations including chart ranges computation if required
            refreshChart();
        }

        return true; // we receive events until touch ends
    }

    public boolean hasChart() {
        return m_overlay != null;
    }

    /**
     * Reads the chart parameters from the contract manager. finishLoading runs before the new data
     * is built, so the old gesture state and selection are dropped first.
     */
    public void loadChart() {
        ChartParams changes = PdfContractManager.getInstance().getChartChanges();
        String symbol = changes.getSymbol();
        int count = changes.getCount();
        double minValue = changes.getMinValue();
        double maxValue = changes.getMaxValue();

        finishLoading();
        setChartData(symbol, count, minValue, maxValue);
    }

    /**
     * The x axis runs from the data's min value to its final value plus its max value, with
     * interval 5. The y axis runs from 0 to 1.15 times the largest value; for example, 0.1 gives
     * 0.115. Zoom state is kept, and only the clicked bar is cleared.
     */
    public void setChartData(String displayName, int finalValue, double minValue, double maxValue) {
        m_chartData = new CalveTiaData(displayName, finalValue, minValue, maxValue);
        double maxY = m_chartData.getMaxPdf() * 1.15;
        double minY = m_chartData.getMinValue();
        double maxX = m_chartData.getMaxValue();
        double finalValueDelta = m_chartData.getFinalValue();

        StrikeAxis axisX = new StrikeAxis(minY, finalValueDelta + maxX, 5, "0");
        ProbabilityAxis axisY = new ProbabilityAxis(maxY, maxY, 0.02, "0%");
        CalveTiaData.PdfBar[] data = m_chartData.getBars();
        m_renderer = new BarsRenderer(axisX, axisY, data);
        m_overlay = new BarChartOverlay(m_renderer);
        m_clickedBar = null;
        postInvalidate();
    }

    /**
     * Preview data is loaded first in edit mode. The view is made focusable so it can receive the
     * D-pad key that toggles the bar editor.
     */
    public void init(Context context) {
        if (isInEditMode()) {
            loadPreviewData();
        }

        Resources r = getResources();
        m_blackPaint.setStyle(Paint.Style.FILL);
        m_blackPaint.setColor(r.getColor(R.color.BLACK));
        m_fontSize = r.getDimensionPixelSize(R.dimen.pdf_font_size);
        m_grayPaint.setStyle(Paint.Style.FILL);
        m_grayPaint.setColor(r.getColor(R.color.GRAY));
        m_grayPaint.setTextSize(m_fontSize);
        m_grayPaint.setAntiAlias(true);

        m_scaleDetector = new ScaleGestureDetector(context, m_scaleListener);

        setFocusable(true);
        m_zoomHandle = r.getDrawable(R.drawable.prob_lab_zoom_out);
    }

    /**
     * Feeds a fixed encoded sample to setChartData so the chart draws in the layout editor.
     */
    public void loadPreviewData() {
        setChartData("44.6|1487||11971 49.6|1997||19405 |2735||29390 |3771||43063 64.6|5119||61917 69.6|5941||87514 70|6480||89712 72.6|7138||106755 73.6|7524||113892 |7793||121416 75|7993||124299 75.6|8328||129334 76.6|8748||137662 |9181||146410 |9628||155591 |9939||165219 80|10170||168896 80.6|10560||175303 81.6|11051||185863 |11561||196915 |12088||208476 |12460||220563 85|12744||225174 85.6|13212||233203 86.6|13802||246415 |14413||260217 |15033||274630 |15474||289663 90|15859||295389 90.6|17294||305380 94.6|18741||374556 95|20083||381490 99.6|21414||474472 100|22028||482395 104.6|22566||584386 105|22049||592735 109.6|21407||694821 110|19758||702742 114.6|15654||794221 119.6|10916||872490 |7780||927071 126.6|6291||942630 |5022||955212 |3963||965256 |3100||973182 |2407||979382 |1858||984195 ",
                6, 5.0, 0.0001);
    }
}
