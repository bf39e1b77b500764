/*
 * Abstract view sized around a single icon bitmap. The constructor loads the icon chosen by the
 * subclass, turning either a bitmap or a tinted vector drawable into a bitmap, and prepares the
 * paint, sizing badge and rectangles. During measurement the subclass first fills bounds through
 * prepareMeasure, and the icon width plus three fifths of that width gives the desired width,
 * after which one axis is grown to keep the aspect ratio. When the size changes, computeDrawBounds
 * supplies the rectangle stored in drawBounds.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import atws.shared.fyi.TextBadge;
import atws.shared.util.BaseUIUtil;

import app.ids.AttrIds;
import app.ids.ResourceIds;

import app.resources.AndroidResources;

public abstract class ScaledIconView extends View {

    public Bitmap icon;
    public Rect bounds;

    public Rect iconBounds;
    public Rect drawBounds;
    /**
     * Theme color resolved from the attribute returned by getIconColor.
     */
    public int iconOffset;
    public Paint paint;
    public TextBadge iconSizer;

    /**
     * loadIcon runs during construction and calls the abstract getters, so subclasses must answer
     * them before their own fields are initialized.
     */
    public ScaledIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadIcon();
    }

    public abstract int getIconColor();

    public abstract int getIconDrawable();

    public abstract void prepareMeasure(int widthMeasureSpec, int heightMeasureSpec);

    public abstract Rect computeDrawBounds(int width, int height);

    /**
     * In the layout editor the view's own resources are used in place of AndroidResources.
     */
    public int getDimen(int id) {
        if (isInEditMode()) {
            return getContext().getResources().getDimensionPixelSize(id);
        } else {
            return AndroidResources.getDimensionPixels(id);
        }
    }

    public final void loadIcon() {
        iconOffset = BaseUIUtil.getThemeColorForView(this, getIconColor());
        Drawable res = ContextCompat.getDrawable(getContext(), getIconDrawable());
        // Bitmap resources are decoded again from the id; vector drawables are tinted with the
        // icon_tint theme color and rendered to a bitmap.
        if (res instanceof BitmapDrawable) {
            icon = BitmapFactory.decodeResource(getResources(), getIconDrawable());
        } else if (res instanceof VectorDrawable) {
            VectorDrawable vectorDrawable = (VectorDrawable) res;
            vectorDrawable.setTint(BaseUIUtil.getThemeColor(getContext(), AttrIds.icon_tint));
            icon = BaseUIUtil.drawableToBitmap(vectorDrawable);
        }
        iconBounds = new Rect();
        iconBounds.set(0, 0, icon.getWidth(), icon.getHeight());

        paint = new Paint();
        paint.setAntiAlias(true);

        int padding = getDimen(ResourceIds.badge_padding);
        iconSizer = new TextBadge(padding);
        // The badge helper is enabled only in the layout editor.
        iconSizer.setEnabled(isInEditMode());

        bounds = new Rect();
        drawBounds = new Rect();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        prepareMeasure(widthMeasureSpec, heightMeasureSpec);
        // The real size comes from setMeasuredDimension below, which replaces what super.onMeasure
        // set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = icon.getHeight();
        // Example: a 40 by 20 icon with bounds 50 wide asks for 70 by 20.
        int width = icon.getWidth() + bounds.width() * 3 / 5;
        int sizeW = View.resolveSize(width, widthMeasureSpec);
        int sizeH = View.resolveSize(height, heightMeasureSpec);
        float scaleFactorW = (float) sizeW / width;
        float scaleFactorH = (float) sizeH / height;
        // Scales the other axis by the larger factor to keep the desired aspect ratio; desired 70
        // by 20 resolved to 140 by 20 gives factors 2 and 1, so height becomes 40.
        if (scaleFactorW > scaleFactorH) {
            sizeH = (int) (height * scaleFactorW);
        } else if (scaleFactorW < scaleFactorH) {
            sizeW = (int) (width * scaleFactorH);
        }
        setMeasuredDimension(sizeW, sizeH);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        drawBounds.set(computeDrawBounds(w, h));
    }
}
