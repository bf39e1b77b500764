/*
 * Relative layout for a table cell that keeps no measure cache of its own and passes each
 * invalidation on to its parent when that parent is a MeasureCacheOwner, so a change in a child
 * text view reaches an owner higher up.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import atws.shared.ui.component.MeasureCacheOwner;

public class ContractAddInfoCellLayout extends RelativeLayout implements MeasureCacheOwner {
    public ContractAddInfoCellLayout(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public void invalidateMeasureCache() {
        ViewParent parent = getParent();
        if (parent instanceof MeasureCacheOwner) {
            ((MeasureCacheOwner) parent).invalidateMeasureCache();
        }
    }
}
