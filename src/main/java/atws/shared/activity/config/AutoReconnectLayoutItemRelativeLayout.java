/*
 * Gives a settings layout item the dialog id 132 by overriding getDialogId of DialogInfoLayout,
 * and otherwise keeps the base class's inflation behavior.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import app.settings2.DialogInfoLayout;

/**
 * implements auto reconnect layout item
 */
public class AutoReconnectLayoutItemRelativeLayout extends DialogInfoLayout {

    public AutoReconnectLayoutItemRelativeLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public int getDialogId() {
        return 132;
    }
}
