package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Takes the user from the session back to the login screen (the session controller's
 * sessionNavigator()).
 */
public class SessionNavigator {

    private final SessionController m_controller;

    public SessionNavigator(SessionController controller) {
        m_controller = controller;
    }

    /** Logs out of the session, then opens the login screen in place of the app's screens. */
    public void exitToLogin() {
        m_controller.logout(new Runnable() {
            @Override
            public void run() {
                Context context = AppPlatformHolder.getApplicationHolder().getApplication();
                Intent intent = AppPlatformHolder.getActivityRouter().createLoginIntent(context);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }
}
