/*
 * Variant of ShrinkedLinearLayout that handles an overflowing row by taking width from the
 * wrap_content and match_parent children, starting with the last one, instead of scaling them all.
 * No child is shrunk below minChildWidth. minChildWidth comes from a min_child_width_dip attribute
 * multiplied by the text scale.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.ids.ColumnIds;
import atws.shared.util.BaseUIUtil;

public class SymbolAddInfoLayout extends ShrinkedLinearLayout {
    public int minChildWidth = 10;

    @Override
    public void shrinkMatchChildren(int hms, int rw, int w, int kwc) {
        // shrinkVal is the overflow still to remove: with an overflow of 50, a last child of 40
        // and a minimum of 10, that child gets width 10 and the remaining 20 comes from the next
        // flexible child back.
        int shrinkVal = rw - w;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            if (!isSpecialSize(lp.width)) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            // Once the overflow is used up, the earlier children keep their measured width and
            // lose any old tag.
            if (shrinkVal == 0) {
                child.setTag(ColumnIds.shrinked_width, null);
                continue;
            }
            int newW = cw - shrinkVal;
            if (newW < minChildWidth) {
                newW = minChildWidth;
            }
            int shrinkDelta = cw - newW;
            child.setTag(ColumnIds.shrinked_width, newW);
            child.measure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), hms);
            getBaselineCache().remove(i);
            shrinkVal -= shrinkDelta;
            // Any value other than 1.0 makes the next expand pass clear the width tags set here.
            setScale(0);
        }
    }


    public SymbolAddInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readMinChildWidth(attrs);
    }

    public final void readMinChildWidth(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        float val = minChildWidth;

        for (int i = 0, cnt = attrs.getAttributeCount(); i < cnt; i++) {
            String name = nullToEmpty(attrs.getAttributeName(i));
            if (name.equals("min_child_width_dip")) {
                val = attrs.getAttributeFloatValue(i, val);
            }
        }
        // The width is scaled and rounded half up, e.g. 10 at text scale 1.25 gives 13; the
        // default value is scaled too when the attribute is absent.
        minChildWidth = (int) (val * BaseUIUtil.getTextScale() + 0.5f);
    }

    public static String nullToEmpty(String val) {
        return val == null ? "" : val;
    }
}
