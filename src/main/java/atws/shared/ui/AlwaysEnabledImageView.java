/*
 * Image view whose setEnabled is a no-op, so neither code nor layouts can change its enabled state
 * after construction.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AlwaysEnabledImageView extends AppCompatImageView {

    public AlwaysEnabledImageView(Context context) {
        super(context);
    }

    public AlwaysEnabledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlwaysEnabledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the call without invoking super.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }
}
