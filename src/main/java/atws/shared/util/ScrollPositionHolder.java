/*
 * Saves and restores the scroll position of a wrapped view, either a ScrollControlListView by item
 * position or a ScrollView by x and y offsets. saveState and saveToIntent write the same keys,
 * into a Bundle or intent extras, and restoreState reads them from a Bundle. Other view types are
 * ignored in every method, and a null Bundle or Intent makes a method do nothing.
 */
package atws.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import atws.shared.ui.table.ScrollControlListView;

public class ScrollPositionHolder {

    private static final String VIEWPORT_POSITION_KEY = "viewport_position";
    private static final String VIEWPORT_POSITION_KEY_X = "viewport_position_x";
    private static final String VIEWPORT_POSITION_KEY_Y = "viewport_position_y";

    public final View view;

    public ScrollPositionHolder(View view) {
        this.view = view;
    }

    public void restoreState(final Bundle b) {
        if (b == null) {
            return;
        }

        if (view instanceof ScrollControlListView) {
            final int position = b.getInt(VIEWPORT_POSITION_KEY);
            // A stored 0 is treated as nothing to restore, since getInt also returns 0 for an
            // absent key.
            if (position != 0) {
                ((ScrollControlListView) view).scrollToPosition(position);
            }
        } else if (view instanceof ScrollView) {
            final ScrollView scrollView = (ScrollView) view;
            final int scrollX = b.getInt(VIEWPORT_POSITION_KEY_X);
            final int scrollY = b.getInt(VIEWPORT_POSITION_KEY_Y);
            // Scrolling is skipped only when both offsets are 0, the default for absent keys.
            if (scrollX != 0 || scrollY != 0) {
                scrollView.scrollTo(scrollX, scrollY);
            }
        }
    }

    public void saveToIntent(final Intent i) {
        if (i == null) {
            return;
        }

        if (view instanceof ScrollControlListView) {
            final int viewportPosition = getViewportPosition();
            i.putExtra(VIEWPORT_POSITION_KEY, viewportPosition);
        } else if (view instanceof ScrollView) {
            final ScrollView scrollView = (ScrollView) view;
            final int scrollX = scrollView.getScrollX();
            final int scrollY = scrollView.getScrollY();

            i.putExtra(VIEWPORT_POSITION_KEY_X, scrollX);
            i.putExtra(VIEWPORT_POSITION_KEY_Y, scrollY);
        }
    }

    public void saveState(final Bundle b) {
        if (b == null) {
            return;
        }

        if (view instanceof ScrollControlListView) {
            final int viewportPosition = getViewportPosition();
            b.putInt(VIEWPORT_POSITION_KEY, viewportPosition);
        } else if (view instanceof ScrollView) {
            final ScrollView scrollView = (ScrollView) view;
            final int scrollX = scrollView.getScrollX();
            final int scrollY = scrollView.getScrollY();

            b.putInt(VIEWPORT_POSITION_KEY_X, scrollX);
            b.putInt(VIEWPORT_POSITION_KEY_Y, scrollY);
        }
    }

    /**
     * Casts without checking, so it may only be called when the view is a ScrollControlListView,
     * as both save methods ensure. The list's own scroll index is preferred and the first visible
     * position is used when that index is null.
     */
    public int getViewportPosition() {
        final ScrollControlListView listView = (ScrollControlListView) view;
        final Integer lastIndex = listView.getListScrollIndex();
        return lastIndex == null ? listView.getFirstVisiblePosition() : lastIndex;
    }
}
