/*
 * Paints a price chart onto an Android Canvas by overriding the drawing callbacks of
 * chart.ChartPainter. renderChart stores the canvas and look-and-feel, sizes the monospace text
 * paint, caches line metrics and runs the superclass drawChart. All drawing methods read the
 * canvas field and share one Paint, so each one sets its own color, style and antialias before it
 * draws. drawCursor asks buildBalloonItems for the hover rows, shrinks and places the balloon,
 * draws it, and stores the tooltip text and the last BalloonContent. ChartPaintStyle, chosen once
 * in the constructor, decides how the crosshair and the balloon background look.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.CanvasTextUtils;

import chart.ChartPaintSettings;
import chart.ChartPainter;
import chart.TimeLabelParams;

import app.chart.model.CalendarFormat;
import app.chart.model.ChartData;
import app.chart.model.ChartData.StudyLabel;
import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.chart.model.ChartType;
import app.chart.model.MinMax;
import app.chart.model.NumberFormats;
import app.chart.model.Scaler;
import app.chart.model.TickData;

import app.colors.ArgbColor;

import control.AllowedFeatures;
import control.PriceRule;

import app.ids.ResourceIds;
import app.ids.StringIds;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.resources.AndroidResources;

/**
 * Because paint and canvas are instance fields that every callback changes, one instance must not
 * be drawn from two threads or two canvases at the same time.
 */
public class BarGraphPainter extends ChartPainter {

	/**
	 * US-locale formatter with at most two fraction digits, used for the percent change in the
	 * impactApp balloon; for example 4.98765 formats as "4.99".
	 */
	public static final NumberFormat s_num = NumberFormat.getNumberInstance(Locale.US);
	static {
        s_num.setMaximumFractionDigits(2);
	}
	
	/**
	 * Radii of the two concentric circles drawMarkerLine draws; the inner one is painted over the
	 * outer one.
	 */
	public static final int innerDotRadius = AndroidResources.getDimensionPixels(ResourceIds.chart_dot_inner_radius);
	public static final int outerDotRadius = AndroidResources.getDimensionPixels(ResourceIds.chart_dot_outer_radius);
	
	/**
	 * Bar tick thickness in pixels; dotRadius is half of it and pads each horizontal tick and body
	 * above and below its price, so a flat bar still shows.
	 */
	public final int dotSize = AndroidResources.getDimensionPixels(ResourceIds.chart_bar_tick_size);
	public final float dotRadius = dotSize / 2f;
	
    /**
     * Dotted stroke with 1 pixel on and 2 pixels off, applied by drawGridLine when it is asked for
     * a dashed line.
     */
    public static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 1, 2 }, 0);	
	
	/**
	 * Look-and-feel supplying every color; it is replaced on each renderChart call and must be set
	 * before any draw method runs.
	 */
	public ChartLookAndFeel colors;
	
	/**
	 * Reported by canDraw; disable clears it, and only a direct write to this field sets it again.
	 */
	public boolean enabled = true;
	
	/**
	 * Shared fill and text paint that nearly every method mutates; strokePaint is kept separate
	 * for grid lines so their dash effect does not leak into text or bars.
	 */
	public final Paint paint = new Paint();
	public final Paint strokePaint = new Paint();

	public int  m_barSpacing;
	/**
	 * Label padding scaled with the UI text scale; minTextSize is the floor drawCursor will not
	 * shrink balloon text below.
	 */
	public static final float padding = BaseUIUtil.getTextScale() * 4; 
	public static final float minTextSize = BaseUIUtil.getTextScale() * 7;
	/**
	 * A value of -1 means not measured yet; getTextHeight fills fontSpacing and textHeight, and
	 * getDescent fills descent, each on its first call only.
	 */
	public int  fontSpacing = -1;
	public int  textHeight  = -1;
	public int  descent     = -1;
    /**
     * Set only for the duration of renderChart and nulled afterwards, so every drawing method
     * needs renderChart on the call stack.
     */
    public Canvas canvas;
    /**
     * Zero until initMetrics computes it from the paint's font spacing plus one; it sizes the
     * drawText marker and is returned by getLabelSpacing.
     */
    public int lineHeight;
    public float spaceWidth;
    /**
     * Scratch rectangle reused by the bar drawing methods to avoid an allocation per bar.
     */
    public final RectF m_rect = new RectF();
	
	public final RectF m_balloonRect = new RectF();
	/**
	 * Content of the balloon built by the most recent buildBalloonItems call, exposed through
	 * getBalloon.
	 */
	public BalloonContent lastBalloon;

	/**
	 * Null while tooltips are disabled; getTooltipAt and drawBorder do nothing in that case.
	 */
	public Tooltip tooltip; 
	/**
	 * Widest balloon seen so far; drawCursor only ever raises it with Math.max, so the balloon
	 * never narrows between cursor moves.
	 */
	public float m_balloonWidth;
	/**
	 * Smallest balloon text size seen so far, where 0 means unset; it only ever decreases.
	 */
	public float m_textSizeCap = 0;
	
	
	/**
	 * Text for tooltip or accessibility use; drawCursor overwrites it with the balloon rows, and
	 * drawChart overwrites it with the scale-factor message when close change is hidden.
	 */
	public String m_tooltipText = "";
	
	/**
	 * Crosshair and balloon-background strategy picked in the constructor from
	 * AllowedFeatures.isImpact().
	 */
	public final ChartPaintStyle style;
	
    /**
     * Two variants of crosshair drawing: regular draws solid one-pixel horizontal and vertical
     * lines and fills the balloon background, while impactApp draws only a dashed vertical line
     * and leaves the balloon unfilled.
     */
    public enum ChartPaintStyle {
    	regular() {
    		@Override
    		public void drawXCross( BarGraphPainter chartPainter, Canvas canvas, int x, int y, int leftX, int rightX, int topY, int bottomY ) {
    			Paint paint = BarGraphPainter.getPaintOf(chartPainter);
    			
    			// Stroke width 1 and crosshair color are set on the painter's shared paint;
    			// drawBox restores the paint flags afterwards, but style and color stay changed.
    			paint.setStyle(Paint.Style.STROKE);
    			paint.setStrokeWidth(1);
    			paint.setColor( BarGraphPainter.getColorsOf(chartPainter).getCrosshairColor() );
    			drawHorizontalLine(canvas, y, leftX, rightX, topY, bottomY, paint);
    			drawVerticalLine(canvas, x, leftX, rightX, topY, bottomY, paint);
    		}
    		
    		@Override
    		public void fillBalloonRect( Canvas canvas, Paint paint, RectF balloonRect, ChartLookAndFeel colors, int balloonAlpha) {
    	        paint.setStyle(Paint.Style.FILL);
    	        paint.setColor(colors.getBalloonBackgroundColor());
    	        paint.setAlpha(balloonAlpha);
    	        canvas.drawRect(balloonRect, paint);
    		}
    		
    	},
    	
    	/**
    	 * This constant owns its dashed paint (3 pixels wide, 5 on and 5 off) so the painter's
    	 * shared paint is left untouched.
    	 */
    	impactApp() {
    			private final Paint m_dashedPaint = new Paint();
    			{
    				m_dashedPaint.setStyle(Paint.Style.STROKE);
    				m_dashedPaint.setStrokeWidth(3);
					m_dashedPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
    			}
    			@Override
    			public void drawXCross( BarGraphPainter chartPainter, Canvas canvas, int x, int y, int leftX, int rightX, int topY, int bottomY ) {
    				m_dashedPaint.setColor( BarGraphPainter.getColorsOf(chartPainter).getCrosshairColor() );
    				// No horizontal line is drawn in this variant, and because fillBalloonRect is
    				// not overridden, the balloon has no background.
    				drawVerticalLine(canvas, x, leftX, rightX, topY, bottomY, m_dashedPaint);
    			}
    	};
    	
    	/**
    	 * Draws only when y lies within topY..bottomY inclusive, so a cursor outside the plot
    	 * leaves no line.
    	 */
    	public static void drawHorizontalLine( Canvas canvas, int y, int leftX, int rightX, int topY, int bottomY, Paint paint) {
    			if( y >= topY && y <= bottomY) {
    				canvas.drawLine(leftX, y, rightX, y, paint);
    			}
    	}
    	
    	/**
    	 * Drawn as a Path rather than with drawLine so the dash path effect of the impactApp paint
    	 * is applied along the line; it is skipped when x is outside leftX..rightX.
    	 */
    	public static void drawVerticalLine( Canvas canvas, int x, int leftX, int rightX, int topY, int bottomY, Paint paint) {
    			if( x >= leftX && x <= rightX) {
    				Path path = new Path();
    				path.moveTo(x, topY);
    				path.lineTo(x, bottomY);
    				path.close();
    				canvas.drawPath(path, paint);
    			}
    	}
    	
    	public abstract void drawXCross( BarGraphPainter chartPainter, Canvas canvas, int x, int y, int leftX, int rightX, int topY, int bottomY );
    	
    	/**
    	 * The default is a no-op, so variants that do not override it leave the balloon
    	 * transparent.
    	 */
    	public void fillBalloonRect( Canvas canvas, Paint paint, RectF balloonRect, ChartLookAndFeel colors, int balloonAlpha) {}
    	
    	
    };
    
      
	/**
	 * Static accessors that let the enum constants reach the painter's paint and colors.
	 */
	public static Paint getPaintOf( BarGraphPainter chartPainter ) {
		return chartPainter.paint;
	}
	
	public static ChartLookAndFeel getColorsOf( BarGraphPainter chartPainter ) {
		return chartPainter.colors;
	}
	
	/**
	 * The same monospace styling is used for rendering and for measureTextWidth, so measured
	 * widths match drawn widths.
	 */
	public static void applyTextStyle(Paint paint, float textSize) {
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.MONOSPACE);
	}
	
	/**
	 * Builds a throwaway Paint so the shared paint is not disturbed; the width is truncated toward
	 * zero, for example 41.7 becomes 41.
	 */
	public static int measureTextWidth(String text, int textSize) {
		Paint paint = new Paint();
		applyTextStyle(paint, textSize);
		return (int)paint.measureText(text);
	}
	
    public void setBarSpacing(int bsp) {
        m_barSpacing = bsp;
    }

    @Override
    public void drawMarkerLine(float x, int y) {
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(colors.getDotColor());
	    canvas.drawCircle(x, y, outerDotRadius, paint);
	    paint.setColor(colors.getCrosshairColor());
	    canvas.drawCircle(x, y, innerDotRadius, paint);
    }

    public ChartLookAndFeel getColors() {
        return colors;
    }

    @Override
    public void drawGridLine(int xStart, int yStart, int xEnd, int yEnd, boolean dark, boolean dash) {
        // Vertical lines (equal x) get the selected-line color, and all other lines get the normal
        // line color; dark lines are 2 pixels wide instead of 1.
        strokePaint.setColor(xStart == xEnd ? colors.getSelectedLineColor() : colors.getLineColor());
        strokePaint.setAntiAlias(true);
        strokePaint.setPathEffect(dash ? dashEffect : null);
        strokePaint.setStrokeWidth(dark ? 2 : 1);
        canvas.drawLine(xStart, yStart, xEnd, yEnd, strokePaint);
    }

    public String getTooltipAt(MotionEvent ev, PointF mp) {
        // Returns null when tooltips are disabled; otherwise the text comes from the Tooltip for
        // the touch position.
        return null != tooltip ? tooltip.getText(ev, mp) : null;
    }

    public boolean renderChart(Canvas canvas, float density, ChartLookAndFeel colors, ChartPaintSettings ps, ChartPlotArea plotArea) {
        // The canvas and colors must be in place before setupPaint and initMetrics, because the
        // drawing code reached from drawChart reads both.
        this.canvas = canvas;
        this.colors = colors;
        setupPaint(density);
        final boolean ret = initMetrics(density, ps, plotArea);
        // The canvas is dropped so it is not held after the frame; any later draw call would hit a
        // null canvas.
        this.canvas = null;
        return ret;
    }

    @Override
    public void drawText(int x, int y, int yy, int align, String text) {
        // Draw triangle
        paint.setAntiAlias(true);
        // Builds a downward-pointing triangle whose tip is at (x, yy), whose base is 0.8 of a line
        // height above it, and whose base is spaceWidth wide; it is filled and then outlined in a
        // darker color.
        Path path = new Path();
        float xx = x;
        float yyy = yy;
        float size = spaceWidth;
        float height = lineHeight * .8f;
        path.moveTo(xx, yyy);
        path.lineTo(xx + size / 2, yyy - height);
        path.lineTo(xx - size / 2, yyy - height);
        path.lineTo(xx, yyy);

        paint.setColor(ArgbColor.rgb(0xdb, 0x01, 0x0f));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(ArgbColor.rgb(0xb6, 0x35, 0x28));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        float width = measureText(text);
        float xxx = 0;
        paint.setColor(colors.getLabelTextColor());
        paint.setStyle(Paint.Style.FILL);
        
        // align -1 ends the text at x (right-aligned), 0 centers it on x, and any other value
        // starts it at x; for example, with a width of 40 and x of 100, the text starts at 60, 80
        // or 100.
        switch (align) {
            case -1:
                xxx = x - width;
                break;
            case 0:
                xxx = x - width / 2;
                break;
            default:
                xxx = x;
                break;
        }
        
        canvas.drawText(text, xxx, y, paint);
        paint.setColor(colors.getLabelLineColor());
        // A connector runs from the text baseline to the triangle's base, so the label stays
        // visually tied to its marker.
        canvas.drawLine(x, y, x, yy - height, paint);
        paint.setAntiAlias(false);
    }

    public boolean initMetrics(float density, ChartPaintSettings ps, ChartPlotArea plotArea) {
        // Line metrics are computed once from the first text size and then reused for later
        // renders, even if the density changes.
        if ( 0 == lineHeight ) {
            lineHeight = (int)(paint.getFontSpacing() + 1);
            // spaceWidth is the width of two spaces; drawText uses it as the marker triangle's
            // base width.
            spaceWidth = paint.measureText("  ");
        }
        return drawChart(ps, plotArea);
    }

    @Override
    public void drawBox(int x, int y, int leftX, int rightX, int topY, int bottomY) {
	    // The paint flags are saved because the style's crosshair drawing may change them; they
	    // are restored afterwards so antialias settings do not leak into later callbacks.
	    final int origFlags = paint.getFlags(); 
	    
	    style.drawXCross( this, canvas, x, y, leftX, rightX, topY, bottomY);
	    paint.setFlags(origFlags);
    }

    public void setTooltipEnabled(boolean enabled) {
        // Enabling creates the Tooltip only once and keeps the existing one on repeat calls;
        // disabling drops it, so re-enabling builds a fresh one from the current price info.
        if ( enabled ) {
            if ( null == tooltip ) {
                tooltip = createTooltip();
            }
        } else {
            tooltip = null;
        }
    }

    @Override
    public int drawCursor(int i, int curX, TickData x, long curTime, long refTime, ChartType chartType, PriceRule priceRule, int density, ChartPaintSettings ps, ChartPlotArea plotArea) {
        float fontScale = ps.getFontScale();
        boolean cursorMode = ps.isVisible();
        int lastIndex = ps.getLastIndex();

        int leftX = plotArea.getLeft();
        int plotWidth = plotArea.getWidth();
        int bottomY = ps.getBottom();

        float mTextSize = paint.getTextSize();

        // The balloon text is scaled from density, 1.3 times in cursor mode and 1.1 times
        // otherwise; for example, a density of 20 gives 26 or 22.
        float scaleFactor = cursorMode ? 1.3f : 1.1f;

        float textSize = density * scaleFactor;
        
        // Keep the smallest text size used so far
        if ( 0 == m_textSizeCap ) {
        	m_textSizeCap = textSize;
        } else {
        	m_textSizeCap = Math.min( m_textSizeCap, textSize );
        }
        paint.setTextSize(textSize);

        // The absolute ascent serves as the unit for padding, margins and row height throughout
        // the balloon layout.
        float textHeight = Math.abs(paint.getFontMetricsInt().ascent);
        String date = formatDate(curTime);

        final ChartView.Mode mode = ps.getMode();
        final List<StudyLabel> items = buildBalloonItems(i, date, x, refTime, chartType, priceRule, cursorMode, mode);
        
        final int n = items.size();

        float vPadding = textHeight * .2f;
        // The row step is one text height plus the mode's extra line spacing; the height is rows
        // times step plus 0.2 of a text height of top padding.
        float bstep = textHeight + mode.bubbleLineSpacingRate() *  textHeight;

        float bheight = n * bstep + vPadding;
        float width2  = maxTitleWidth(items);
        float valueWidth = maxValueWidth(items);
        // The width is a text-height margin, the widest title, the widest value and another
        // margin, plus a third margin between columns when any value is non-empty.
        float bwidth1 = textHeight + width2 + valueWidth + textHeight;  
        if ( valueWidth > 0 ) {
        	// Additional margin
        	bwidth1 += textHeight;
        }

        // In impactApp, k is at most 0.70, so the text is always shrunk; otherwise the balloon may
        // take 80% of the plot width. For example, a 400-pixel plot and a 400-pixel balloon give k
        // of 0.8.
        final float widthScale = mode == ChartView.Mode.impactApp ? 0.70f : plotWidth * 0.80f / bwidth1; 
		float k = Math.min(widthScale, bottomY / bheight);

        if (k < 1) {
            // The shrunk size is floored at minTextSize and then folded into the cap; the paint
            // uses the cap, so text never grows back after a smaller frame.
            textSize = Math.max(textSize * k, minTextSize);
            
            m_textSizeCap = Math.min( m_textSizeCap, textSize );
            paint.setTextSize(m_textSizeCap);
        	
            // After the resize, every measurement is redone, because the widths and heights depend
            // on the new text size.
            textHeight = Math.abs(paint.getFontMetricsInt().ascent);
            vPadding = 0.2f * textHeight;
            bstep = mode.bubbleLineSpacingRate() * textHeight + textHeight;
            bheight = n * bstep + vPadding;
            width2 = maxTitleWidth(items);
            valueWidth = maxValueWidth(items);
            bwidth1 = textHeight + width2 + valueWidth + textHeight;  
            if ( valueWidth > 0 ) {
            	// Additional margin
            	bwidth1 += textHeight;
            }
        }

        m_balloonWidth = Math.max(bwidth1, m_balloonWidth);

        // This is the x at which the balloon sits flush against the plot's right edge.
        final float widthMinusPadding = leftX + plotWidth - m_balloonWidth;
        final int xx = curX - leftX;
        final float balloonX;
        if (mode == ChartView.Mode.impactApp) {
        	final float halfOfLabel = m_balloonWidth / 2f;
        	final float centeredLabel = curX - halfOfLabel;
        	// In impactApp, the balloon is centered on the cursor and clamped between 0 and
        	// plotWidth minus the balloon width.
        	balloonX = Math.min(Math.max(centeredLabel, 0), plotWidth - m_balloonWidth);
        } else if (-1 == lastIndex) {
            // The balloon goes to the side away from the cursor; for example, with leftX 10,
            // plotWidth 400 and curX 300, xx is 290, which is past 200, so the balloon goes to the
            // left edge at 10.
            if (xx > plotWidth >> 1) {
                balloonX = leftX;
            } else {
                balloonX = widthMinusPadding;
            }
        } else {
            // A set lastIndex is used directly as the balloon's x position.
            balloonX = lastIndex;
        }

        if (n > 0) {
            final int osag = paint.getFlags();
            paint.setAntiAlias(true);

            m_balloonRect.set(balloonX, 1f, m_balloonWidth + balloonX, bheight);
            // The background alpha is 216.75 times fontScale, truncated, so a fontScale of 1 gives
            // 216; the text alpha below is 255 times fontScale.
            style.fillBalloonRect(canvas, paint, m_balloonRect, colors, (int) (fontScale * 216.75));

            final int textColor = colors.getDefaultTextColor();
            final int textALpha = (int) (255 * fontScale);
            
            final boolean flipRTL = BaseUIUtil.isRtl();
            
        	final float leftTextX = balloonX + textHeight;
        	// In RTL the value is drawn in the left column, so the right column starts after the
        	// widest value instead of the widest title.
        	final float rightTextX = leftTextX + textHeight + (!flipRTL ? width2 : valueWidth);
            
        	
            paint.setStyle(Paint.Style.FILL);
            StringBuilder tooltipString = new StringBuilder();
            
            for (int i0 = 0; i0 < n; i0++) {
                final StudyLabel item = items.get(i0);
                final int c = item.getColor();
                // An item color of -1 means no color of its own, so the look-and-feel default text
                // color is used.
                paint.setColor(c != -1 ? c : textColor);
                paint.setAlpha(textALpha);
                applyItemFont(item, paint);

                // vPadding grows by bstep each row, so row i has its baseline at 0.2h + h +
                // i*bstep, where h is the text height.
                float y = vPadding + textHeight;
                String s1 = item.getName();
                String s2 = item.getText();

                if (tooltipString.length() != 0)
                	tooltipString.append(" ");
                
                if (s2.length() == 0) {
                    // Title-only rows with style 17 are centered in the balloon, with the left
                    // text margin subtracted because leftTextX already includes it.
                    float centeredTitle = item.getStyle() == 17 ? (m_balloonWidth - measureText(s1)) / 2f - textHeight : 0;
                    
                    canvas.drawText(s1, centeredTitle + leftTextX, y, paint); // Title only
                    tooltipString.append(s1);
                } else {
					canvas.drawText(!flipRTL ? s1 : s2, leftTextX, y, paint); // Title

					canvas.drawText(!flipRTL ? s2 : s1, rightTextX, y, paint); // Value


					tooltipString.append(s1).append(" ").append(s2);
				}
                vPadding += bstep;
            } // for
            
            m_tooltipText = tooltipString.toString();
            
            paint.setAlpha(255);
            paint.setFlags(osag);
        }

        // The caller's text size is restored so the axis labels drawn afterwards are not affected
        // by the balloon sizing.
        paint.setTextSize(mTextSize);

        if ( mode == ChartView.Mode.impactApp ) {
        	return curX;
        } else {
			// Returns which side the balloon should take next, with a hysteresis margin of one
			// eighth of the balloon width so it does not flip back and forth when the cursor sits
			// near the switch point.
			final float dd = m_balloonWidth / 8;
			return (int) (balloonX == leftX ?
					(xx >= m_balloonWidth + dd || xx >= widthMinusPadding - dd ? leftX : widthMinusPadding) :
					(xx > widthMinusPadding - dd && xx > m_balloonWidth + dd ? leftX : widthMinusPadding));
		}
    }


	public void collectTimes(MinMax o1, int j, int e) {
		ChartType chartType = data.getChartType();
		// ZBAR and LINE charts widen the range by bar times, while every other type widens it
		// through clampPriceRange on each bar.
		boolean ptoz = chartType == ChartType.ZBAR || chartType == ChartType.LINE;
		
		// j and e are inclusive indexes; e is also capped at the data size, so an e past the end
		// is harmless.
		for (int i = j, n = data.size(); i <= e && i < n; i++) {
			if (ptoz) {
				long time = data.getTimeAt(i);
				o1.update(time, time);
			} else {
				ChartData.clampPriceRange(data.getBar(i), o1);
			}
		}
	}

    @Override
    public void drawTimeLabel(int x, float y, String text, int width, boolean b, boolean a, TimeLabelParams.LabelType type) {
        paint.setAntiAlias(true);
        
        int color = 0;
        if (TimeLabelParams.LabelType.TODAY == type) {
            color = colors.getTodayColor();
        } else if (TimeLabelParams.LabelType.HORIZON ==  type) {
            color = colors.getHorizonColor();
        } else {
            color = colors.getNormalLabelColor();
        }
        
        // Flag a halves the label's opacity with alpha 0x7F.
        if (a )  {
            color = ArgbColor.withAlpha(0x7F, color);
        }
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Labels other than NORMAL and DENSE are bold; the typeface stays on the shared paint
        // until something resets it.
        boolean boldStyle = TimeLabelParams.LabelType.NORMAL != type  && TimeLabelParams.LabelType.DENSE != type;
        this.paint.setTypeface(Typeface.create(this.paint.getTypeface(), boldStyle ? Typeface.BOLD : Typeface.NORMAL));

        // The label box is centered on x, and the baseline adds the line height minus the descent
        // to the top y.
        int drawXtext = (x - width / 2);
        float drawYtext = getTextHeight() + y - getDescent();

        CanvasTextUtils.drawAlignedText(canvas, this.paint, text,
        								54,
        								drawXtext, drawYtext, width);

        if (b) {
        	// Flag b draws a 3-pixel tick below y at x.
        	canvas.drawLine(x, y + 3, x, y, this.paint);
        }
    }

    @Override
    public void drawPriceLabel(int x, int y, int clientWidth, String text, boolean a) {
        paint.setColor(colors.getNormalLabelColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        int width = (int) paint.measureText(text);
        float x0 = 0;
        // The text is right-aligned within clientWidth; with flag a, the offset is capped at
        // padding. For example, a clientWidth of 80 and a text width of 50 give an offset of 30,
        // or min(30, padding). Text wider than the column starts at x.
        if ( clientWidth > width ) {
    		x0 = clientWidth - width;
            if (a) {
                x0 = Math.min(x0, padding);
            }
        }
        // textHeight is the "9" glyph height that getTextHeight caches, so setupPaint must have
        // run first.
        canvas.drawText(text, x + x0, y + textHeight + padding, paint);
        paint.setAntiAlias(false);
    }

    @Override
    public void drawCandle(float x, float o, float cc, float cc1, boolean a, TickData x1) {
		paint.setAntiAlias(true);
		// A non-zero width draws a filled rectangle from x to o between cc1 and cc in the bar
		// color, ignoring unchanged bars; a zero width draws a vertical line in the equal-bar
		// color.
		if (o != x) {
			paint.setStyle(Paint.Style.FILL);
			int color = getBarColor(x1, true);
			paint.setColor(color);
			m_rect.set(x, cc1, o, cc);
			canvas.drawRect(m_rect, paint);
			if (a) {
				paint.setStyle(Paint.Style.STROKE);
				int border = colors.getBorderColor();
				// The border takes the fill color's alpha, so a translucent bar gets an equally
				// translucent outline.
				int b1 = ArgbColor.withAlpha(Color.alpha(color), border);
				paint.setColor(b1);
				canvas.drawRect(m_rect, paint);
			}
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colors.getEqualBarColor());
			canvas.drawLine(x, cc, x, cc1, paint);
		}
	}

    @Override
	public void prepareDraw(ChartPaintSettings ps, ChartType chartType, ChartPlotArea dataContext) {
        boolean changed = false;

        // A gradient background installs a shader; crosshair mode on a ZBAR chart uses a solid
        // trend-color fill. Either case paints one rectangle spanning the data.
        if (ps.getFillType() == ChartPaintSettings.GradientFillType.BACKGROUND ) {
        	final LinearGradient shader = ChartPainter.createGradient(ps, dataContext, Shader.TileMode.REPEAT);

        	paint.setShader(shader);
	        changed = true;
        } else if ( ps.isCrosshair() && chartType == ChartType.ZBAR ) {
        	paint.setStyle(Paint.Style.FILL);
        	paint.setColor( getColors().getTrendColor() );
        	changed = true;
        }

        if (changed) {
            Scaler x = dataContext.getPrimaryScaler();
            // The rectangle runs from the screen x of index 0 to that of the last data index,
            // between the plot's top and bottom.
            float x1 = x.toScreenFloat(0L);
            float x10 = x.toScreenFloat(data.size() - 1);
            
            canvas.drawRect(x1, dataContext.getTop(), x10, dataContext.getBottom(), paint);
            // The shader is cleared at once, because the paint is shared and would otherwise tint
            // every later fill.
            paint.setShader(null);
        }
    }

    @Override
    public void beginPass(int leftX, int bottomY, int rightX, int topY) {
        // With a gradient background, prepareDraw paints the background instead, so only the flat
        // case is filled here.
        if ( !getColors().isGradientBackground() ) {
            paint.setColor(getColors().getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(leftX, topY, rightX, bottomY, paint);
        }
    }

    @Override
    public void endPass() {
        // Pairs with the save in beginLayer; every beginLayer needs exactly one endPass.
        canvas.restore();
    }

    @Override
    public void endClip(ChartPaintSettings ps, ChartPlotArea dataContext, boolean ok) {
        // Pairs with the save in beginClip.
        canvas.restore();
    }

    @Override
    public int getTextHeight() {
        // textHeight and fontSpacing are measured only on the first call, from the current paint;
        // the method returns the font spacing, and the cached "9" glyph height is what
        // drawPriceLabel reads.
        if ( this.textHeight < 0 ) {
            final Rect textBounds = new Rect();
            // Precalculate
            paint.getTextBounds("9", 0, 1, textBounds);
            textHeight = textBounds.height();
            fontSpacing  = (int)paint.getFontSpacing();
        }
        return fontSpacing;
    }

    @Override
    public float measureText(String text) {
        return paint.measureText(text);
    }

    @Override
    public float getDensity() {
        // When no spacing has been set through setBarSpacing, it is loaded once from resources; a
        // value of 0 therefore always means use the resource default.
        if (m_barSpacing == 0) {
            m_barSpacing = AndroidResources.getDimensionPixels( ResourceIds.chart_bar_spacing ); 
        }
        return m_barSpacing;
    }

    @Override
    public boolean drawChart( ChartPaintSettings ps, ChartPlotArea dataContext ) {
        boolean ret = super.drawChart(ps, dataContext);

        // When close change is hidden, the tooltip shows the scale factor with two decimals; for
        // example, 1.5 gives "1.50%". A null factor shows the no-scale-factor string instead.
        if ( !ps.isShowCloseChange() ) {
            Double factor = data.getScaleFactor();
            if ( null != factor ) {
            	final String scaleFormat = String.format("%.2f", factor) + "%";
            	m_tooltipText = AndroidResources.getFormattedString( StringIds.scale_factor_format, scaleFormat);
            } else {
          	    m_tooltipText = AndroidResources.getString( StringIds.no_scale_factor );
            }
        }
        return ret;
    }

    @Override
    public void beginLayer(int leftX, int rightX, int topY, int bottomY) {
        // Saves the canvas and clips to the layer; endPass performs the matching restore.
        canvas.save();
        canvas.clipRect(leftX, topY, rightX, bottomY);
    }

    @Override
    public int getLabelSpacing() {
        return lineHeight;
    }

    @Override
    public void beginClip(int leftX, int rightX, int topY, int bottomY, float density) {
        // Saves the canvas and clips to the plot; endClip performs the matching restore.
        canvas.save();
        canvas.clipRect(leftX, topY, rightX, bottomY);
    }

    @Override
    public int measureLabel(long time) {
        // Adds padding on both sides of the base label width.
        return (int)(super.measureLabel(time) + padding * 2);
    }

    @Override
    public float getFontScale() {
        return BaseUIUtil.getTextScale(); 
    }

    public BarGraphPainter(ChartDataSource ds, boolean ob, ChartPainter parent) {
        super( ds, ob, parent );
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        
        // The style is fixed for this instance's lifetime, and strokePaint is set up once here
        // because drawGridLine changes only its color, width and dash.
        style = AllowedFeatures.isImpact() ? ChartPaintStyle.impactApp : ChartPaintStyle.regular;
	}

    public void setupPaint(float density) {
        // The density value itself becomes the text size; getTextHeight then caches metrics, but
        // only if they were not cached before.
        applyTextStyle(paint, density);
        getTextHeight();
    }

    @Override
    public void drawBorder(int i, int border, boolean st) {
        if ( null != tooltip ) {
            tooltip.draw(canvas, colors, i, border, st);
        }
    }

    @Override
    public void drawBaseline(int x1, int x2, Scaler s0) {
        // No baseline is drawn
    }
    
    /**
     * Snapshot of the last cursor balloon: the date label, a title sequence (null for non-line
     * charts outside impactApp), and price values that exist only for non-line charts in
     * impactApp.
     */
    public static class BalloonContent {
    	public final String label;
    	public final CharSequence content;
    	public final PriceValues prices;
		
		public static class PriceValues {
			public final String open;
			public final String close;
			public final String high;
			public final String low;
			public final String change;
			
			public String previousClose;
			
			public PriceValues(String open, String close, String high, String low, String change) {
				this.open = open;
				this.close = close;
				this.high = high;
				this.low = low;
				this.change = change;
			}
			
			/**
			 * Only the close of the given values is copied, and it becomes this instance's
			 * previousClose.
			 */
			public void copyPreviousClose( PriceValues original ) {
				previousClose = original.getClose();  
			}

			/**
			 * Copies only the previous close; the other price fields are final and keep their own
			 * values.
			 */
			public void copyFrom( PriceValues original ) {
				copyPreviousClose( original );
			}

			public String getChange() {
				return change;
			}

			public String getClose() {
				return close;
			}

			public String getHigh() {
				return high;
			}

			public String getLow() {
				return low;
			}
			
			public String getOpen() {
				return open;
			}

			public String getPreviousClose() {
				return previousClose;
			}			
		};
    	    	
    	public BalloonContent( String label, CharSequence content, PriceValues prices ) {
    		this.label = label;
    		this.content = content;
    		this.prices = prices;
    	}

		public PriceValues getPrices() {
			return prices;
		}

		public CharSequence getContent() {
			return content;
		}

		public String getLabel() {
			return label;
		}
    	
    
    };
    
    /**
     * Empty values are skipped, and each item's font is applied before measuring, so bold rows are
     * measured as bold; the paint keeps the last item's typeface afterwards.
     */
    public final float maxValueWidth(List<StudyLabel> items) {
    	float width = 0;

        for ( int i = 0, n = items.size(); i < n; i++ ) {
            StudyLabel item = items.get(i);
            String value = item.getText();
            if (value.length() != 0) {
                applyItemFont(item, paint);
                width = Math.max(width, measureText(value));
            }
        }
        return width;
    }

	
	/**
	 * Measures every name in its own item font and returns the widest; an empty list gives 0.
	 */
	public final float maxTitleWidth(List<StudyLabel> items) {
        float width = 0;

        for ( int i = 0, n = items.size(); i < n; i++ ) {
            StudyLabel item = items.get(i);
            applyItemFont(item, paint);
            width = Math.max(width, measureText(item.getName()));
        }
        return width;
    }


	/**
	 * The minTickSize argument drives price formatting; the same call also replaces lastBalloon as
	 * a side effect.
	 */
	public final List<StudyLabel> buildBalloonItems(int index, String dateText, TickData bar, long minTickSize,
            ChartType chartType, PriceRule priceRule, boolean cursorMode, final ChartView.Mode mode) {
		final boolean overlayMode = isOverlayMode();
		
		long close = bar.getClose();
		CharSequence title = NumberFormats.formatSigned(close, minTickSize, priceRule);
		
		final List<StudyLabel> itemList = new ArrayList<>();
		final BalloonContent.PriceValues prices;
		if (mode == ChartView.Mode.impactApp) {
			title = formatSequence( title );
            // In impactApp, the balloon leads with the formatted close and then the date.
            itemList.add( new StudyLabel(title.toString(), "", -1, 1, 17) );
            itemList.add( new StudyLabel(dateText, "", -1 ));
			
            if (chartType != ChartType.LINE) {
	            final String openPrice = NumberFormats.formatSigned(bar.getOpen(), minTickSize, priceRule );
	            final String closePrice = NumberFormats.formatSigned(close, minTickSize, priceRule );
	            final String highPrice = NumberFormats.formatSigned(bar.getHigh(), minTickSize, priceRule );
	            final String lowPrice = NumberFormats.formatSigned(bar.getLow(), minTickSize, priceRule );
	            String change = "";
	            if ( index > 0 ) {
	            	// The change is the percent from the previous bar's close; for example, 105
	            	// after 100 gives 5, shown as "+5%". A negative result gets its sign from the
	            	// formatter, zero gets none, and the first bar leaves the change empty.
	            	double scaleFactor = (close / (double)getDataSource().getBar(index - 1).getClose() - 1) * 100d;
	            	final String scaleAsText = s_num.format(scaleFactor); 
	            	change = (scaleFactor > 0 ? "+" : "") + scaleAsText + "%";  
	            }
            	prices = new BalloonContent.PriceValues( openPrice, closePrice, highPrice, lowPrice, change);
            } else {
            	prices = null;
            }
            
		} else {
	        // In cursor mode the date and line title are hidden, unless the mode is priceSelect.
	        final boolean alwaysShowTitles = mode  == ChartView.Mode.priceSelect;
	        
			if (!cursorMode || alwaysShowTitles)
				itemList.add(new StudyLabel(dateText, "", -1));

			if (chartType == ChartType.LINE) {
				if (!cursorMode || alwaysShowTitles)
					itemList.add(new StudyLabel(title.toString(), "", -1));
			} else {
				// Non-line charts get four rows in the order high, low, open and close, using the
				// overlay labels in overlay mode and upper-cased for display.
				itemList.add(new StudyLabel(AndroidResources.getString( overlayMode ? StringIds.overlay_high : StringIds.high).toUpperCase(), NumberFormats.formatSigned(bar.getHigh(), minTickSize, priceRule ), -1));
				itemList.add(new StudyLabel(AndroidResources.getString( overlayMode ? StringIds.overlay_low : StringIds.low).toUpperCase(), NumberFormats.formatSigned(bar.getLow(), minTickSize, priceRule ), -1));
				itemList.add(new StudyLabel(AndroidResources.getString( overlayMode ? StringIds.overlay_open : StringIds.open).toUpperCase(), NumberFormats.formatSigned(bar.getOpen(), minTickSize, priceRule ), -1));
				itemList.add(new StudyLabel(AndroidResources.getString( overlayMode ? StringIds.overlay_close : StringIds.close).toUpperCase(), NumberFormats.formatSigned(close, minTickSize, priceRule ), -1));
				// The title is nulled, so the BalloonContent of non-line charts carries no title.
				title = null;
			}			
		
			// Study rows from the data source are appended after the price rows only when chart
			// studies are enabled in persistent settings.
			if (TwsPersistentSettings.instance.isChartStudies()) {
				addExtraRows(index, priceRule, itemList);
			}
			prices = null;
		}
		lastBalloon = new BalloonContent( dateText, title, prices);
		return itemList;
	}
	
	public final void addExtraRows(int i, PriceRule priceRule, List<StudyLabel> items) {
		List<StudyLabel> extra = getDataSource().getItems(i, priceRule);
		// A null study list is tolerated and adds nothing.
		if (extra != null)
			items.addAll(extra);
	}
   
    public final void applyItemFont(StudyLabel item, Paint paint) {
	    final Typeface baseFont = Typeface.DEFAULT;
	    final int itemWidth = item.getWidth();
	    
	    // Items whose width is 1 are drawn bold; all others use the default typeface.
	    paint.setTypeface(itemWidth == 1 ? Typeface.DEFAULT_BOLD : baseFont);
	}
    
    public Canvas getCanvas() {
		return canvas;
	}
    
    @Override
    public void drawVerticalLine2(int start, int step, int maxy, int x) {
    	// The line is drawn only when the look-and-feel shows a grid, using the cursor color
    	// without antialiasing.
    	if (getColors().isShowGrid()) {
            paint.setAntiAlias(false);
            paint.setColor(colors.getCursorColor());
            canvas.drawLine(start, step, maxy, x, paint);
		}
    }
    
    @Override
    public boolean canDraw() {
        return enabled;
    }

    public void disable() {
        enabled = false;
    }
    
    /**
     * Returns the title unchanged; it is public and not final, so a subclass can reformat the
     * impactApp title.
     */
    public CharSequence formatSequence(CharSequence s ) {
    	return s;
    }
    
    public int getBarColor( TickData bar, boolean ignoreUnchanged ) {
        int barColor;
        // Checks in priority order: overlay mode always uses the unchanged color; an open or close
        // equal to Long.MAX_VALUE uses the empty color; equal open and close use the unchanged
        // color unless ignoreUnchanged is set, in which case they fall through to the down color.
        if (isOverlayMode()) {
            barColor = colors.getUnchangedBarColor();
        } else if ( bar.getOpen() == Long.MAX_VALUE || bar.getClose() == Long.MAX_VALUE ) {
            barColor = colors.getEmptyBarColor();
        } else if ( bar.getOpen() == bar.getClose() && !ignoreUnchanged ) {
            barColor = colors.getUnchangedBarColor();
        } else if ( bar.getOpen() < bar.getClose() ) {
            barColor = colors.getUpBarColor();
        } else {
            barColor =  colors.getDownBarColor();
        }
        return barColor;
    }
    
    public Tooltip createTooltip() {
        // The tooltip is built over the data source's current price info.
        return new Tooltip(getDataSource().getPriceInfo());
    }
    
    /**
     * The argument is treated as epoch milliseconds and formatted with the date-time calendar
     * format.
     */
    public String formatDate( long minTickSize ) {
		return CalendarFormat.dateTime.formatDate(new Date(minTickSize));    	
    }
    
    public String getTooltipText() {
		return m_tooltipText;
	}
    
    public BalloonContent getBalloon() {
    	return lastBalloon;
    }
    
    
    @Override
    public void drawPoint(float x, int b, int y) {
        // A y of Integer.MAX_VALUE means no point, so nothing is drawn.
        if ( y != Integer.MAX_VALUE ) {
            paint.setAntiAlias(false);
            paint.setColor(colors.getBorderColor());
            canvas.drawLine(x, b, x, y, paint);
        }
    }

    /** Draws one bar. Bar charts get open and close ticks beside a high-low body;
     * other chart types get a high-low line and a filled open-close body.
     */
    @Override
    public void drawCandleBody(float x, float top, float bottom, float leftX, float rightX, float open, float close, final int density, ChartType chartType, TickData bar, ChartPlotArea dataContext) {
        // fullWidth is the slot width that the shrinking of bar and overlay candles is based on.
        final float fullWidth = rightX - leftX;
        int color = getBarColor(bar, false );
        paint.setAntiAlias(true);
        final boolean overlayMode = isOverlayMode();

        if (chartType == ChartType.BAR && !overlayMode) {

            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            // Draw dot if top, bottom, open and close coincide
            if (open == top && top == bottom && bottom == close) {
                // When all four prices coincide, a single dot one tick tall spans the whole slot.
                m_rect.set(leftX, open - dotRadius, rightX, open + dotRadius);
                canvas.drawRect(m_rect, paint);
            } else {
        		float x1;
        		float x2;
            	// Above density 3, the body is a filled rectangle and not a line.
            	if (density > 3) {

            		final float averageWidth = atws.shared.chart.ChartPainter.barOptimalWidth;
            		
            		float bwidth = fullWidth;
            		float overflown = bwidth - averageWidth;
            		
            		if (overflown > 0) {
            			// A slot wider than the optimal width shrinks by half its excess; for
            			// example, a full width of 20 with an optimal width of 12 gives a half
            			// width of 10 - 8/4 = 8, so the bar spans x-8 to x+8.
            			final float halfWidth = fullWidth / 2f - overflown / 4f; 
            			x1 = x - halfWidth;
            			x2 = halfWidth + x;
            			bwidth = x2 - x1;
            		} else {
            			x1 = leftX;
            			x2 = rightX;
            		}
            		
                    // The body takes the middle third of the bar, leaving a third on each side for
                    // the ticks; a width of 16 gives a body about 5.3 pixels wide.
                    final float tickWidth = bwidth / 3f;
                    m_rect.set(x1 + tickWidth, top - dotRadius, x2 - tickWidth, bottom + dotRadius);
                    canvas.drawRect(m_rect, paint);
            	} else {
            		paint.setStyle(Paint.Style.STROKE);
	                canvas.drawLine(x, top, x, bottom, paint);
	                x1 = leftX;
	                x2 = rightX;
                }
                // The open tick runs from the left edge to the center, and the close tick from the
                // center to the right edge.
                m_rect.set(x1, open - dotRadius, x, open + dotRadius);
                canvas.drawRect(m_rect, paint);
                m_rect.set(x, close - dotRadius, x2, close + dotRadius);
                canvas.drawRect(m_rect, paint);
            }
        } else {
            float x1;
            float x2;
            if (chartType == ChartType.BAR && overlayMode ){
                // Overlay bars keep 40% of the slot on each side of x, so 80% in total; a slot 10
                // wide gives x-4 to x+4.
                final float overlayReducer = fullWidth * .4f;
                x1 = x - overlayReducer;
                x2 = overlayReducer + x;
            } else {
                x1 = leftX;
                x2 = rightX;
            }
            paint.setColor(colors.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            // The high-low line is drawn first in the stroke color, so the filled body covers the
            // part of the line inside it.
            canvas.drawLine(x, top, x, bottom, paint);

            paint.setColor(color);
            
    			// The body spans the lower to the higher of open and close, padded by dotRadius,
    			// so it does not depend on the bar's direction.
    			float o1 = open < close ? open : close;
    			float cons = open < close ? close : open;
    			m_rect.set(x1, o1 - dotRadius, x2, cons + dotRadius);
    			paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(m_rect, paint);
        }

        // In debug mode, every bar is annotated with its raw time and prices.
        if (ChartSubscription.debugMode) {
            drawDateLabel(x, top, bottom, leftX, rightX, bar, dataContext);
        }
    }

	public final void drawDateLabel(float x, float top, float bottom, float leftX, float rightX, TickData bar, ChartPlotArea dataContext) {
		// The outer finally restores the paint style; the inner finally undoes the translate and
		// rotate even if drawing fails.
		final Paint.Style savedStyle = paint.getStyle();
		try {
			canvas.save();
			
			try {
				paint.setColor(colors.getBorderColor());
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				float saveTextSize = paint.getTextSize();
				paint.setTextSize(11);

				long tickTime = bar.getTime();
				Date date = new Date(tickTime);
				String dateString = tickTime + " H:" + bar.getHigh() + " L:" + bar.getLow() + " C:" + bar.getClose() + " " + date;
				float textWidth = paint.measureText(dateString);

				float padding = 2.0f;
				// The rotated text reads upward from just above the bar top when it fits below the
				// plot top; otherwise it is drawn so that it ends just above the bar bottom.
				if (top - textWidth - padding > dataContext.getTop()) {
					canvas.translate(x, top - padding);
					canvas.rotate(-90, 0, 0);
					canvas.drawText(dateString, 0, 0, paint);
				} else {
					canvas.translate(x, bottom - padding);
					canvas.rotate(-90, 0, 0);
					canvas.drawText(dateString, -textWidth, 0, paint);
				}
				paint.setTextSize(saveTextSize);
			} finally {
				canvas.restore();
			}

			paint.setColor(ArgbColor.BLUE);
			paint.setStyle(Paint.Style.STROKE);
			// A blue outline marks the bar's slot, after the canvas transform has been restored.
			canvas.drawRect(leftX, bottom, rightX, top, paint);
		} finally {
			paint.setStyle(savedStyle);
		}
	}
    


    public int getDescent() {
        // The descent is cached on the first call, so later text size changes do not update it.
        if ( this.descent < 0 ) {
            this.descent = paint.getFontMetricsInt().descent;
        }
        return descent;
    }

 
}
