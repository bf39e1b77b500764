package async;

import android.app.Activity;

import app.contract3.PromptRequest;
import app.dialog.ButtonSelectionDialog;

/**
 * Keeps the prompts that the server sends on its own and shows them as dialogs while a screen
 * allows it.
 */
public interface AsyncPromptHandler {
    void onPause(Activity activity);

    void onResume(Activity activity);

    void clear();

    void addPrompt(PromptRequest promptRequest);

    /** The prompt dialog that is showing, or null. */
    ButtonSelectionDialog getCurrentDialog();
}
