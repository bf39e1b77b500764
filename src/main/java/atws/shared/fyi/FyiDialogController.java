package atws.shared.fyi;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

/**
 * @brief Interface representing set of FYI controller that may be delegated by an activity.
 **/
public interface FyiDialogController {
    /**
     * Show FYI dialog.
     */
    void showFyi(Activity a);

    /**
     * Show FYI dialog if flag set to "true".
     */
    void showFyiWithFlag(Activity a, boolean flag);

    /**
     * Show FYI dialog switcher.
     */
    void showFyiToggled(Activity a, boolean show);

    /**
     * Show FYI dialog at the given position.
     */
    void showFyiAt(Activity a, int position);

    /**
     * Dismiss FYI dialog.
     */
    void dismissFyi(Activity a);

    /**
     * Get FYI dialog
     *
     * @return DialogFragment
     */
    DialogFragment getFyiDialog();

    /**
     * Update FYI dialog
     */
    void updateFyi(Activity a);

    /**
     * True while the FYI dialog is displayed.
     */
    boolean isFyiShowing();

    /**
     * Open the bulletins at the given position; -1 for no particular bulletin.
     */
    void openBulletins(Activity a, int position);

    /**
     * Offers a notification button click to the notification provider on screen.
     *
     * @return true if a provider processed the click
     */
    boolean handleButtonClick();
}
