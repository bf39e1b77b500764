package atws.shared.ui;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable that paints with its own colours: it ignores alpha and colour filters and is
 * translucent. Subclasses only draw.
 */
public abstract class BaseDrawable extends Drawable {

    /** One paint for the drawables that set its colour before each draw on the UI thread. */
    protected static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void setAlpha(int alpha) {
        // the subclasses paint with fixed colours
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // the subclasses paint with fixed colours
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
