/*
 * The measure cache is keyed by the cell's text, both measure specs and the frozen-decoration
 * flag, and is cleared whenever the text changes.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.ui.component.MeasureCacheOwner;
import atws.shared.ui.component.RenderStats;

import app.text.PerfTimer;

import java.util.HashMap;
import java.util.Map;

import utils.CommonUtils2;

/**
 * Base on FixedColumnTextView we keep track about onMeasure request for optimization purposes
 * Table can call invalidateMeasureCache when some of data changed and another measure call should be done
 */
public class TableCellTextView extends FixedColumnTextView implements MeasureCacheOwner {
    // Is measure optimization enabled ?
    public static boolean s_optimizeMeasure = true;
    // Is text optimization enabled ?
    public static boolean s_textOptimize = true;
    // Measure statistics
    public static PerfTimer s_measureStat = new PerfTimer();
    // Measure skip statistics
    public static int s_measureSkipped;

    public TableCellTextView(Context context) {
        super(context);
    }

    public TableCellTextView(Context context, AttributeSet att) {
        super(context, att);
    }

    public TableCellTextView(Context context, AttributeSet att, int defStyleAttr) {
        super(context, att, defStyleAttr);
    }

    /**
     * Assigned only after the superclass constructor returns, so any setText or measure call made
     * during construction sees null; the null checks below cover that window.
     */
    private Map<String, Point> m_measureMap = new HashMap<String, Point>();

    // Create cache key for passed measure spec values and text
    private String buildMeasureKey(int widthMS, int heightMS) {
        // Parts are joined with no separator, so two different splits of the same characters give
        // the same key.
        return new StringBuilder(getText()).
                append(widthMS).
                append(heightMS).
                append(frozenDecoration()).
                toString();
    }

    public static void resetStat() {
        s_measureStat.reset();
        s_measureSkipped = 0;
    }

    @Override
    public int getBaseline() {
        int bln = super.getBaseline();
        // A baseline of -1 means no usable layout yet, so cached sizes are dropped to force a real
        // measure next time.
        if (bln == -1) {
            invalidateMeasureCache();
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage(String.format("TableCellTextView: baseline=%s, invalidating measure cache. Painting text '%s'", bln, getText()));
            }
        }
        return bln;
    }

    @Override
    public void invalidateMeasureCache() {
        // The map stays in use after clearing; only its entries are removed.
        if (m_measureMap != null) {
            m_measureMap.clear();
        }

        // propagate invalidation to parents
        if (getParent() instanceof MeasureCacheOwner) {
            ((MeasureCacheOwner) getParent()).invalidateMeasureCache();
        }
    }

    @Override
    public void onMeasure(int widthMS, int heightMS) {
        if (m_countStat) {
            m_stat.textMeasureCounter.start();
        }

        if (RenderStats.enabled) {
            s_measureStat.start();
        }

        if (s_optimizeMeasure) {
            String key = buildMeasureKey(widthMS, heightMS);
            // With no cache yet, the view measures normally and stores nothing.
            if (m_measureMap == null) {
                super.onMeasure(widthMS, heightMS);
            } else {
                // make check using the map
                Point pt = m_measureMap.get(key);
                if (pt == null) {
                    super.onMeasure(widthMS, heightMS);
                    // Stores the size just measured by the superclass under this key, so an
                    // identical request is answered with setMeasuredDimension instead of a full
                    // text measure.
                    pt = new Point(getMeasuredWidth(), getMeasuredHeight());
                    m_measureMap.put(key, pt);
                } else {
                    setMeasuredDimension(pt.x, pt.y);
                    if (RenderStats.enabled) {
                        s_measureSkipped++;
                    }
                }
            }
        } else {
            super.onMeasure(widthMS, heightMS);
        }
        if (RenderStats.enabled) {
            s_measureStat.stop();
        }

        if (m_countStat) {
            m_stat.textMeasureCounter.stop();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (m_countStat) {
            m_stat.textLayoutCounter.start();
        }
        // The cache is cleared before the new text is applied, so no stale size can be returned
        // for the new content and the parent cache is reset as well.
        invalidateMeasureCache();
        super.setText(text, type);
        if (m_countStat) {
            m_stat.textLayoutCounter.stop();
        }
    }
}
