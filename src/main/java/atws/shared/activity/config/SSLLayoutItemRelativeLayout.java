/*
 * Makes a settings layout item report dialog id 0 through DialogInfoLayout's getDialogId override.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import app.settings2.DialogInfoLayout;

// the class for implement SSL layout item
public class SSLLayoutItemRelativeLayout extends DialogInfoLayout {
    public SSLLayoutItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogId() {
        return 0;
    }
}
