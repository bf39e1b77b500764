/*
 * Records each incoming measure spec before the normal LinearLayout measuring, so a child such as
 * FixedColumnTextView can compare width specs between passes.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that stores the last measure specs it received.
 */
public class MeasurableLinearLayout extends LinearLayout implements MeasurableParent {

    /**
     * Integer.MAX_VALUE until the first measure pass; heightSpec is stored but only the width spec
     * is exposed.
     */
    public int widthSpec = Integer.MAX_VALUE;
    public int heightSpec = Integer.MAX_VALUE;

    public MeasurableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getWidthSpec() {
        return widthSpec;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthSpec = widthMeasureSpec;
        heightSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
