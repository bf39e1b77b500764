/*
 * Turns each repeat tick from RepeatTouchListener into a click on the held view.
 */
package atws.shared.ui;

import android.view.View;

public class ClickUpdater extends RepeatTouchListener {
    @Override
    public void onRepeat(View v) {
        v.performClick();
    }
}
