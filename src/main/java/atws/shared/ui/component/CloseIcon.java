/*
 * Draws an X made of two crossing lines as a view. The constructor sets a default inset, a
 * resource colour and a stroke width of 2, lets styled attributes override them, and then copies
 * them into the Paint that onDraw uses.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.ids.ColorIds;
import app.ids.ResourceIds;
import app.ids.StyleableIds;
import app.resources.AndroidResources;

import utils.CommonUtils2;

public class CloseIcon extends View {

    public final float inset;
    public int color, strokeWidth;
    public Paint paint;

    public CloseIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // paint has to exist before init because applyPaint writes into it. The defaults have to
        // be set first as well, because readStyle falls back to them.
        paint = new Paint();
        inset = getResources().getDimension(ResourceIds.close_icon_inset);
        color = AndroidResources.getColor(ColorIds.close_icon);
        strokeWidth = 2;
        init(context, attributeSet);
    }

    public final void init(Context c, AttributeSet a) {
        readAttributes(c, a);
        applyPaint();
    }

    public final void applyPaint() {
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    public final void readAttributes(Context c, AttributeSet a) {
        TypedArray ta = c.getTheme().obtainStyledAttributes(a, StyleableIds.CloseIcon, 0, 0);
        try {
            readStyle(ta);
        } catch (Exception e) {
            CommonUtils2.logException(e);
        } finally {
            ta.recycle();
        }
    }

    public void readStyle(TypedArray ta) {
        color = ta.getColor(StyleableIds.CloseIcon_color, color);
        // The width is read as a plain integer, so the value is used as pixels with no density
        // scaling.
        strokeWidth = ta.getInt(StyleableIds.CloseIcon_strokeWidth, strokeWidth);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped when isInEditMode is true, as in layout previews. Otherwise the parent is handed
        // to BaseUIUtil.expandTouchArea with fixed offsets.
        if (!isInEditMode()) {
            BaseUIUtil.expandTouchArea(this, (View) getParent(), -5, -15, 5, 15);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The lines run from the top-left corner to the measured size minus the inset. A 24x24
        // view with an inset of 4 draws (0,0)-(20,20) and (20,0)-(0,20), so the inset is left only
        // on the right and bottom.
        float height = (float) getMeasuredHeight() - inset;
        float width = (float) getMeasuredWidth() - inset;
        canvas.drawLine(0, 0, width, height, paint);
        canvas.drawLine(width, 0, 0, height, paint);
    }
}
