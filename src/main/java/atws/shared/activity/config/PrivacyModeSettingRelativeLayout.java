/*
 * Gives a settings layout item the dialog id 150 through DialogInfoLayout's getDialogId override.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import app.settings2.DialogInfoLayout;

public class PrivacyModeSettingRelativeLayout extends DialogInfoLayout {
    public PrivacyModeSettingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogId() {
        return 150;
    }
}
