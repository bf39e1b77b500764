package atws.shared.util;

import android.text.TextUtils;
import android.view.View;

/**
 * Tooltip views that show only while they have a text.
 */
public class TooltipUtil {

    /**
     * Shows the tooltip when the text is not empty and hides it otherwise; returns whether it is
     * shown.
     */
    public static boolean showIfNotEmpty(View tooltipView, CharSequence text) {
        boolean show = !TextUtils.isEmpty(text);
        if (tooltipView != null) {
            tooltipView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return show && tooltipView != null;
    }
}
