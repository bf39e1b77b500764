package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

import atws.shared.app.ActivityDialog;

/**
 * A dialog with a title, an icon, a message and one button; the icon may play an animation once
 * the dialog is shown.
 */
public class OptionExerciseFilterViewModel extends ActivityDialog {

    private Animation m_iconAnimation;

    /**
     * The button runs positiveAction, cancelling runs cancelAction; either may be null.
     */
    public OptionExerciseFilterViewModel(Activity activity, String title, String message, String positiveButtonText, Drawable icon,
            final Runnable positiveAction, final Runnable cancelAction) {
        super(activity);
        setOwnerActivity(activity);
        setTitle(title);
        setMessage(message);
        setIcon(icon);
        setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
    }

    public void setIconAnimation(Animation iconAnimation) {
        m_iconAnimation = iconAnimation;
    }

    @Override
    protected void onStart() {
        super.onStart();
        View iconView = findViewById(android.R.id.icon);
        if (iconView != null && m_iconAnimation != null) {
            iconView.startAnimation(m_iconAnimation);
        }
    }
}
