package atws.shared.ui;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable that paints with its own colours: it ignores alpha and colour filters and is
 * translucent. Subclasses only draw.
 */
public abstract class BaseDrawable extends Drawable {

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
