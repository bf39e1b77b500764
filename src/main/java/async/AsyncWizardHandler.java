package async;

import android.app.Activity;

import app.requests.KeyValue;

/**
 * Keeps the wizard that arrives while no screen can show it, and shows it when one resumes.
 */
public interface AsyncWizardHandler {
    void onResume(Activity activity);

    void setPendingWizard(KeyValue wizard);
}
