package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import atws.shared.util.BaseUIUtil;

/**
 * Base of the app's alert dialogs that belong to an activity: remembers its content view and is
 * not shown once its activity is gone; a subclass may skip showing and run a skip action instead.
 */
public class ActivityDialog extends AlertDialog {
    private View m_contentView;
    private Runnable m_skipAction;

    public ActivityDialog(Context context) {
        super(context);
    }

    public ActivityDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setView(View view) {
        m_contentView = view;
        super.setView(view);
    }

    public View getContentView() {
        return m_contentView;
    }

    /** Whether showing can be skipped; then getSkipAction (if any) runs instead. */
    public boolean shouldSkip() {
        return false;
    }

    public Runnable getSkipAction() {
        return m_skipAction;
    }

    public void setSkipAction(Runnable skipAction) {
        m_skipAction = skipAction;
    }

    /** True when the activity the dialog belongs to is finishing or destroyed. */
    public boolean isActivityDestroyed() {
        Activity activity = getOwnerActivity() != null ? getOwnerActivity() : BaseUIUtil.findActivity(getContext());
        return activity != null && (activity.isFinishing() || activity.isDestroyed());
    }
}
