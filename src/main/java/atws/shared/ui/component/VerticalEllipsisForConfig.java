/*
 * Draws a text view as three vertically stacked dots used as a page configuration icon, widening
 * its touch area once attached, and offers static helpers to find the icon in a page and show or
 * hide it.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import atws.shared.util.BaseUIUtil;

import app.colors.ArgbColor;
import app.ids.ColorIds;
import app.ids.ResourceIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

/**
 * Vertical ellipsis icon used for the page configuration, drawn as three dots.
 */
public class VerticalEllipsisForConfig extends AppCompatTextView {
    private int m_ellipsisForeground = isInEditMode() ? ColorIds.ellipsis_foreground : ArgbColor.LIGHT_GRAY;
    /**
     * In the layout editor the radius comes from the view's own resources instead of
     * AndroidResources.
     */
    private final float m_dotRadius = isInEditMode() ? getResources().getDimension(ResourceIds.ellipsis_dot_radius) : AndroidResources.getDimension2(ResourceIds.ellipsis_dot_radius);

    public VerticalEllipsisForConfig(Context context) {
        super(context);
    }

    public VerticalEllipsisForConfig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalEllipsisForConfig(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static View getConfigIcon(View parentView) {
        return parentView != null ? parentView.findViewById(ViewIds.page_config_icon) : null;
    }

    public static void showHidePageConfigurationIcon(View pageRoot, boolean isShow) {
        View pageCfgIcon = getConfigIcon(pageRoot);
        if (pageCfgIcon != null) {
            pageCfgIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
            // Clickability follows visibility so a hidden icon takes no clicks; a null root or
            // missing icon changes nothing.
            pageCfgIcon.setClickable(isShow);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            int topBottomDelta = AndroidResources.getDimensionPixels(ResourceIds.ellipsis_touch_padding);
            // Passes offsets of 5 px horizontally and the touch padding dimension vertically to
            // widen the tap target within the parent.
            BaseUIUtil.expandTouchArea(this, (View) getParent(),
                    -5, -topBottomDelta, 5, topBottomDelta);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();
        if (!isInEditMode()) {
            paint.setColor(m_ellipsisForeground);
        }

        // The view's text is not drawn, only the dots. Example: height 30 gives delta 10 and dots
        // centred at 5, 15 and 25; a radius of 5 would make the diameter equal delta, so it
        // shrinks to 4.
        float r = m_dotRadius;
        float delta = h / 3f;
        r = (2 * r < delta ? r : r - 1);
        float wRatio = w / 2f;
        float hRatio = h / 2f;
        canvas.drawCircle(wRatio, delta / 2f, r, paint);
        canvas.drawCircle(wRatio, hRatio, r, paint);
        canvas.drawCircle(wRatio, h - delta / 2f, r, paint);
    }
}
