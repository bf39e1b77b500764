package atws.shared.activity.alrafen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that can freeze measure and layout, keeping its last size and positions while suppressed.
 */
public class AlraFenTable extends LinearLayout {
    public boolean suppressLayout;
    public AlraFenTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuppressLayout(boolean suppressLayout) {
        this.suppressLayout = suppressLayout;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (suppressLayout) {
            return;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While suppressed, the last measured size is kept so the onMeasure contract is still met
        // when a measure pass runs.
        if (suppressLayout) {
            setMeasuredDimension(getMeasuredWidthAndState(), getMeasuredHeightAndState());
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
