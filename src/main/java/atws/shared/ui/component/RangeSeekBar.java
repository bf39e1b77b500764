package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Seek bar over a range of values of type T. An overlay reads where its selected thumb is, to draw
 * above it.
 */
public class RangeSeekBar<T extends Number> extends View {

    /** No thumb is selected. */
    public static final float NO_THUMB = -1;

    private float m_selectedThumbOffset = NO_THUMB;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The horizontal offset of the selected thumb within this view, in pixels; negative while no
     * thumb is selected.
     */
    public float getSelectedThumbOffset() {
        return m_selectedThumbOffset;
    }
}
