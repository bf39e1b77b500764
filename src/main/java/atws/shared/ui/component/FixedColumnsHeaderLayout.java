/*
 * Linear layout that shows or hides its fixed_column child according to privacy mode. The child is
 * looked up on attach, so privacy changes that arrive earlier are ignored.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.ids.ViewIds;

import atws.shared.util.BaseUIUtil;

public class FixedColumnsHeaderLayout extends LinearLayout implements PrivacyModeListener {

    public View fixedColumn;

    public FixedColumnsHeaderLayout(Context context, AttributeSet attrs) {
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
