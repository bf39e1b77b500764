/*
 * Draws a text label turned on its side, reading bottom to top, over whatever image the view
 * shows. Attributes are read first, then paint and text bounds are prepared once from them, so the
 * constructors must call initAttrs before init. Each draw builds a vertical path through the
 * centre and draws the text along it.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import atws.shared.util.BaseUIUtil;

import app.ids.AttrIds;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.StyleableIds;
import app.resources.AndroidResources;

public class VerticalTextImageView extends AppCompatImageView {
    private final Paint m_paint = new Paint();
    private final Path m_path = new Path();
    /**
     * Measured once in init from the text bounds; used to centre the text along and across the
     * view.
     */
    private float m_textWidth;
    private float m_textHeight;
    private float m_textSize;
    /**
     * Shrinks the space used for horizontal centring; its default is negated under right-to-left
     * layout.
     */
    private float m_scrollInset;
    private String m_text;
    private int m_textColor;

    public VerticalTextImageView(Context context) {
        super(context);
        initAttrs(context, null);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    private void init() {
        m_paint.setColor(m_textColor);
        m_paint.setTextSize(m_textSize);
        m_paint.setAntiAlias(true);
        m_paint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        // m_text is never null here because initAttrs falls back to a default string when the
        // attribute is missing.
        m_paint.getTextBounds(m_text, 0, m_text.length(), bounds);
        m_textHeight = bounds.height();
        m_textWidth = bounds.width();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.verticalTextImageView, 0, 0);
        boolean rtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        try {
            CharSequence text = ta.getText(StyleableIds.verticalTextImageViewText);
            m_text = text != null ? text.toString() : AndroidResources.getString(StringIds.verticalTextDefault);
            m_textSize = ta.getDimension(StyleableIds.verticalTextImageViewTextSize, AndroidResources.getDimensionPixels(ResourceIds.verticalTextSize));
            m_scrollInset = ta.getDimension(StyleableIds.verticalTextImageViewScrollInset, (rtl ? -1 : +1) * AndroidResources.getDimensionPixels(ResourceIds.verticalTextScrollInset));
            // The colour attribute is read as an int, with the themed vertical text colour as the
            // default.
            m_textColor = ta.getInt(StyleableIds.verticalTextImageViewTextColor, BaseUIUtil.getThemeColorForView(this, AttrIds.verticalTextColor));
        } finally {
            // Recycling in finally returns the typed array even if a lookup throws.
            ta.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path runs upward, so glyphs extend m_textHeight to its left. Example: width 100,
        // inset 10, text height 20 gives xPos 55, glyphs spanning 35 to 55 and centred at 45, the
        // middle of the width left after the inset.
        float xPos = (getWidth() - m_scrollInset - m_textHeight) / 2 + m_textHeight;
        int midptY = getHeight() / 2;
        float shifting = m_textWidth / 2;
        m_path.reset();
        // The path spans the text width centred on the view's vertical midpoint, from bottom to
        // top, so the text reads upward.
        m_path.moveTo(xPos, midptY + shifting);
        m_path.lineTo(xPos, midptY - shifting);
        canvas.drawTextOnPath(m_text, m_path, 0, 0, m_paint);
    }
}
