package app.settings2;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A settings row that explains itself: a click on it opens the info dialog of getDialogId() in the
 * hosting activity.
 */
public abstract class DialogInfoLayout extends RelativeLayout {

    public DialogInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> {
            Context host = view.getContext();
            if (host instanceof Activity) {
                ((Activity) host).showDialog(getDialogId());
            }
        });
    }

    /**
     * The id of the dialog the hosting activity creates for this row.
     */
    public abstract int getDialogId();
}
