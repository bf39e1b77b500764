/*
 * A ConstraintLayout row that answers false to the divider check, so list divider decoration is
 * not enabled for it.
 */
package atws.activity.converter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import atws.shared.ui.table.ListDividerDecoration;

public class InfoRowLayout extends ConstraintLayout implements ListDividerDecoration.DividerAware {
    public InfoRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isDividerEnabled() {
        return false;
    }
}
