package app.watchlist.sync;

import android.widget.TextView;

import atws.shared.persistent.TwsPersistentSettings;

/**
 * Sets the placeholder text of a view.
 */
public class TextViewPlaceholder {

    /**
     * Shows the server build and revision string, despite the parameter name.
     */
    public static void setPlaceholderText(TextView refreshTimestamp) {
        refreshTimestamp.setText(TwsPersistentSettings.instance.getServerBuildAndRev());
    }
}
