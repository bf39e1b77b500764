package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

import app.ids.DrawableIds;

/**
 * A TabLayout that gives every tab created through newTab the TAB_BACKGROUND drawable as the
 * background of its view.
 */
public class ChartPeriodTabLayout extends TabLayout {
    public ChartPeriodTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Tab newTab() {
        Tab tab = super.newTab();
        tab.view.setBackgroundResource(DrawableIds.TAB_BACKGROUND);
        return tab;
    }
}
