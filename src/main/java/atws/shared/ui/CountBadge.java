/*
 * An expandable section whose header can show a number. initialize inflates the count badge layout
 * into the root's count stub and keeps its text view; showCount and hideCount then toggle and fill
 * that view.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

public class CountBadge extends ExpandableSection {
    public TextView countText;

    public CountBadge(View root, int collapseExpandViewId, int headerId, String title, boolean hideDef) {
        super(root, collapseExpandViewId, headerId, title, hideDef);
    }

    @Override
    public void initialize() {
        // A ViewStub is gone from the hierarchy once inflated, so a second initialize finds null
        // here and keeps the earlier countText. If the layout has no stub, countText stays null
        // and showCount and hideCount do nothing.
        ViewStub viewStub = (ViewStub) getRootView().findViewById(ViewIds.countStub);
        if (viewStub != null) {
            viewStub.setLayoutResource(LayoutIds2.countBadge);
            View viewInflated = viewStub.inflate();
            countText = (TextView) viewInflated.findViewById(ViewIds.countText);
        }
    }

    public void hideCount() {
        if (countText != null)
            countText.setVisibility(View.GONE);
    }

    public void showCount(int totalCount) {
        if (countText != null) {
            // Visibility is set before the text, so a hidden badge reappears on update;
            // showCount(7) displays "7".
            countText.setVisibility(View.VISIBLE);
            countText.setText(Integer.toString(totalCount));
        }
    }
}
