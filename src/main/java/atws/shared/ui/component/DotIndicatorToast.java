/*
 * Shows a short toast near the top of the screen with a row of dots, one per item, with the
 * selected dot marked; repeated calls with the same selection only re-show it.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ViewIds;

public class DotIndicatorToast extends Toast {

    public final Activity activity;

    /**
     * -1 means no dots have been built yet, so the first call with real values builds them.
     */
    public int selectedIndex = -1;
    public int count = -1;

    public DotIndicatorToast(Activity activity, int yOffset) {
        super(activity);
        this.activity = activity;
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        setDuration(Toast.LENGTH_SHORT);
    }

    public void hide() {
        cancel();
    }

    public void showDots(int selectedColumnIndex, int count) {
        // An unchanged selection and count reuse the existing view and only show it again if it is
        // hidden.
        if (selectedColumnIndex == selectedIndex && count == this.count) {
            if (!getView().isShown()) {
                show();
            }
            return;
        }

        cancel();

        this.selectedIndex = selectedColumnIndex;
        this.count = count;

        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(LayoutIds2.dot_indicator,
                (ViewGroup) activity.findViewById(ViewIds.dots_root));

        for (int i = 0; i < this.count; i++) {
            ImageView imageView = new ImageView(activity);
            // Example: selected 2 with count 4 gives four dots, where the third uses the selected
            // image.
            imageView.setImageResource(i == this.selectedIndex ? DrawableIds.dot_selected : DrawableIds.dot_unselected);
            imageView.setPadding(3, 3, 3, 3);
            layout.addView(imageView);
        }

        this.setView(layout);

        show();
    }
}
