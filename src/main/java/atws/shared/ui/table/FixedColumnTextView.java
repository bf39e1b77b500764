/*
 * The view sizes itself to a percentage of a reference width and fits its text into what is left
 * after padding and tick decorations. onMeasure picks the reference width, which is
 * fixedLayoutWidth, the MeasurableParent's width spec or the display width. updateWidth turns that
 * into m_width and m_desiredTextWidth, and recalcTextSize fits the text to them. setText, tick and
 * frozenDecoration run the fit again because the decorations take up space, and onDraw then draws
 * an arrow or a colored dot. When an ExtendedUiStatOverlay is available, measuring, layout,
 * drawing, invalidation and setText are timed.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.ui.component.ExtendedUiStatOverlay;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import app.ids.AttrIds;

import contract.Tick;

import utils.StringList;
import utils.StringUtils;

/**
 * Text view whose width is a percentage of its parent's width; the text size is fitted into that width.
 * Optionally counts drawing statistics.
 */
public class FixedColumnTextView extends PrivacyModeTextView implements PipListener, TextBackgroundDrawable.TextBackgroundHost {

    // on first creation view size not known yet, see onMeasure
    private int m_width = 0;
    /**
     * When true, an arrow is drawn and space is reserved for it instead of for the tick dot.
     */
    private boolean m_frozenDecoration;
    private int m_tickDecorationOffset;
    private int m_diamondDecorationOffset;

    /**
     * Theme colors, loaded the first time a decorating tick arrives.
     */
    private Integer m_upTickColor;
    private Integer m_downTickColor;

    private MeasurableParent m_parent;
    /**
     * The last parent width spec that was used; a different spec makes onMeasure update the width.
     */
    private int m_lastParentMeasureSpec;

    // text size in pixels
    private float m_textSize;

    /**
     * Paint width of the whole text after the last fit, newlines included.
     */
    private float m_realTextWidth;

    /**
     * When positive, replaces the parent width in every onMeasure.
     */
    private int m_fixedLayoutWidth;
    private int m_wPercentage;
    private int m_extraWidth;

    private Tick m_tick = Tick.NONE;

    /**
     * Width the text has to fit in, before the decoration space is subtracted.
     */
    private int m_desiredTextWidth;

    public int m_pips; // number of pips

    public final ExtendedUiStatOverlay m_stat = ExtendedUiStatOverlay.createExtended(Color.MAGENTA);
    /**
     * A null overlay means statistics are off; every counter call is guarded by this flag.
     */
    public final boolean m_countStat = m_stat != null;

    public FixedColumnTextView(Context context) {
        super(context);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void diamondDecorationOffset(int diamondDecorationOffset) {
        m_diamondDecorationOffset = diamondDecorationOffset;
    }

    public void extraWidth(int extraWidth) {
        m_extraWidth = extraWidth;
    }

    public void fieldWidthPercentage(int wPercentage) {
        m_wPercentage = wPercentage;
    }

    /**
     * Updates size of view based on given width percentage. Setups width used when calculating text size.
     *
     * @param parentWidth width of parent layout.
     */
    private void updateWidth(int parentWidth) {
        // A percentage of 0 or Integer.MAX_VALUE means no percentage width. m_width is then 0,
        // which leaves the normal TextView measurement in place.
        if (isNull(m_wPercentage)) {
            m_width = 0;
            m_desiredTextWidth = 0;
        } else {
            // Example: a parent of 1000 at 25 percent with extra 10 gives m_width 260. Six percent
            // of that truncates to 15, so with 8px padding on each side the text gets 229.
            m_width = parentWidth * m_wPercentage / 100 + m_extraWidth;
            // TextView measureText doesn't work precisely,
            // leave room for inaccurate text width measurements.
            double percentage = 0.06;
            m_desiredTextWidth = m_width - (int) (m_width * percentage) - getPaddingLeft() - getPaddingRight();
        }
    }

    /**
     * Treats 0 and Integer.MAX_VALUE as unset.
     */
    private static boolean isNull(final int v) {
        return v == 0 || v == Integer.MAX_VALUE;
    }

    public String getLongestTextIfWrappedWithNewLine(String text) {
        if (text.indexOf("\n") == -1) {
            return text;
        }
        StringList lines = StringUtils.splitLegacy(text, "\n");
        int l = 0;
        Paint paint = getPaint();
        // Only a strictly wider line replaces l, so among equally wide lines the first one is
        // kept.
        for (int i = 1; i < lines.size(); i++) {
            if (paint.measureText(lines.getString(i)) > paint.measureText(lines.getString(l))) {
                l = i;
            }
        }
        return lines.getString(l);
    }

    /**
     * Fits the text again only when a decoration input changed, then redraws.
     */
    private void recalcTextSizeIfNeeded(boolean change, boolean frozenDecoration, Tick tick) {
        if (change) {
            recalcTextSize(getText(), frozenDecoration, tick);
            invalidate();
        }
    }

    private Tick tick() {
        // Field initializers run after the superclass constructor, so an override called from that
        // constructor sees m_tick as null; this maps null to NONE.
        return m_tick != null ? m_tick : Tick.NONE;
    }

    private void recalcTextSize(CharSequence text, boolean frozenDecoration, Tick tick) {
        if (isInEditMode()) {
            return;
        }

        if (text == null) {
            return;
        }

        String txt = text.toString();

        int textWidth = m_desiredTextWidth;
        // The frozen arrow also sets the paint to tickSize; an explicit m_textSize, applied below,
        // overrides that.
        if (frozenDecoration) {
            TextPaint textPaint = getPaint();
            textPaint.setTextSize(ColumnDecorations.tickSize);
            textWidth -= (ColumnDecorations.tickSize + m_tickDecorationOffset * 2);
        } else {
            if (tick.decorate()) {
                // A decorating tick reserves two dot diameters plus the offset on both sides.
                textWidth -= (ColumnDecorations.diamondSize * 2 + m_tickDecorationOffset * 2);
            }
        }

        if (getPaint() != null && m_textSize != 0) {
            getPaint().setTextSize(m_textSize);
        }

        // For multi-line text, only the widest line is fitted against the width budget.
        BaseUIUtil.measureTextWithDefault(this, getLongestTextIfWrappedWithNewLine(txt), textWidth, getMaxLines());

        m_realTextWidth = getPaint().measureText(txt);
    }

    public float realTextWidth() {
        return m_realTextWidth;
    }

    public void mesurableParent(MeasurableParent parent) {
        m_parent = parent;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (m_countStat) {
            m_stat.measureCounter.start();
        }

        // Order of precedence: the fixed width first, then a changed parent width spec, then the
        // display width (500 in the layout editor), and the last only while m_width is still
        // unset.
        if (m_fixedLayoutWidth > 0) {
            // fixed width need to be used
            // NOTE: there might be no parent
            updateWidth(m_fixedLayoutWidth);
        } else if (m_parent != null && m_lastParentMeasureSpec != m_parent.getWidthSpec()) {
            updateWidth(MeasureSpec.getSize(m_parent.getWidthSpec()));
            m_lastParentMeasureSpec = m_parent.getWidthSpec();
        } else if (isNull(m_width)) {
            updateWidth(isInEditMode() ? 500 : BaseUIUtil.getDisplayMetricsForContext(getContext()).widthPixels);
        }

        // Without a percentage width the text is not fitted here, and the normal TextView
        // measurement stands.
        if (!isNull(m_width)) {
            recalcTextSize(getText(), m_frozenDecoration, tick());
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isNull(m_width)) {
            // Forces the computed width and keeps the height that TextView worked out.
            setMeasuredDimension(m_width, getMeasuredHeight());
        }

        if (m_countStat) {
            m_stat.measureCounter.stop();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (m_countStat) {
            m_stat.layoutCounter.start();
        }
        super.onLayout(changed, left, top, right, bottom);
        if (m_countStat) {
            m_stat.layoutCounter.stop();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (m_countStat) {
            m_stat.drawCounter.start();
        }
        super.onDraw(canvas);
        // Decorations are drawn on top of the text, after super.onDraw.
        if (m_frozenDecoration) {
            ColumnDecorations.drawArrow(this, canvas, ColumnDecorations.tickSize,
                    m_diamondDecorationOffset);
        } else if (tick().decorate()) {
            ColumnDecorations.drawDot(this, canvas, ColumnDecorations.diamondSize,
                    tick().up() ? m_upTickColor : m_downTickColor, m_tickDecorationOffset);
        }
        if (m_countStat) {
            m_stat.drawCounter.stop();
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (m_countStat) {
            m_stat.drawText(canvas, this, false);
        }
    }

    @Override
    public void invalidate() {
        if (m_countStat) {
            m_stat.invalidateCounter.start();
        }
        super.invalidate();
        if (m_countStat) {
            m_stat.invalidateCounter.stop();
        }
    }

    public void tickDecorationOffset(int size) {
        m_tickDecorationOffset = size;
    }

    public void frozenDecoration(boolean frozenDecoration) {
        // The new value is compared with the old one before it is stored, and it is passed in
        // explicitly so the fit uses it.
        recalcTextSizeIfNeeded(frozenDecoration != m_frozenDecoration,
                frozenDecoration, tick());
        m_frozenDecoration = frozenDecoration;
    }

    @Override
    public void pips(int pips) {
        if (m_pips != pips) {
            m_pips = pips;
            // Setting the same text again reruns the ellipsizing with the new pip count.
            setText(getText().toString());
        }
    }

    // width measured during the last text size recalculation
    @Override
    public float textWidth() {
        return realTextWidth();
    }

    public float textSize() {
        return m_textSize;
    }

    /**
     * Takes effect at the next fit; 0 leaves the paint's size as it is.
     */
    public void textSize(float selectedTextSize) {
        m_textSize = selectedTextSize;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (m_countStat) {
            m_stat.textLayoutCounter.start();
        }
        // The text is ellipsized and fitted first. Only the copy handed to super is
        // privacy-formatted, so the fit uses the unmasked text.
        text = BaseUIUtil.ellipsizeTextWithBidi(text, m_pips);
        recalcTextSize(text, m_frozenDecoration, tick());
        super.setText(getPrivacyModeFormattedText(text), type);
        if (m_countStat) {
            m_stat.textLayoutCounter.stop();
        }
    }

    public void tick(Tick tick) {
        if (tick == null) {
            tick = Tick.NONE;
        }
        // The fit runs before m_tick is updated, which is why the new tick is passed in.
        recalcTextSizeIfNeeded(tick != m_tick, m_frozenDecoration, tick);
        m_tick = tick;
        if (tick.decorate()) {
            if (m_upTickColor == null) {
                m_upTickColor = BaseUIUtil.getThemeColor(getContext(), AttrIds.TICK_UP_COLOR);
            }

            if (m_downTickColor == null) {
                m_downTickColor = BaseUIUtil.getThemeColor(getContext(), AttrIds.TICK_DOWN_COLOR);
            }
        }
    }

    public boolean frozenDecoration() {
        return m_frozenDecoration;
    }

    public void fixedLayoutWidth(int width) {
        m_fixedLayoutWidth = width;
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }
}
