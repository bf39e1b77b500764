/*
 * Row layout built on StatsLinearLayout with the same privacy handling. The fixed_column child is
 * found on attach, its visibility then follows the privacy flag, and earlier notifications are
 * dropped.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.ids.ViewIds;

import atws.shared.util.BaseUIUtil;

public class FixedColumnsRowLayout extends StatsLinearLayout implements PrivacyModeListener {

    public View fixedColumn;

    public FixedColumnsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPrivacyModeChanged(boolean isPrivacyMode) {
        if (fixedColumn != null) {
            BaseUIUtil.setVisible(fixedColumn, isPrivacyMode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        fixedColumn = findViewById(ViewIds.fixed_column);
    }
}
