package atws.shared.app;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Implemented by activities that can show a dialog fragment in full screen.
 */
public interface FullscreenDialogHost {
    /**
     * The activity decides how the fragment is shown.
     */
    void showFullscreenDialog(AppCompatDialogFragment dialogFragment);
}
