package usersubmissions;

import android.app.Activity;

import app.remote.CqeManager;

import atws.shared.app.BaseClient;

/**
 * What the user still has to submit: the pending portal tasks that the CQE service keeps for the
 * account. They are asked for once the login has finished and forgotten on logout.
 */
public class UserSubmissionsManager {
    private static final UserSubmissionsManager s_instance = new UserSubmissionsManager();

    public static UserSubmissionsManager getInstance() {
        return s_instance;
    }

    /** The login has finished on this screen: a standard session asks for the user's pending tasks. */
    public static void checkSubmissions(Activity activity) {
        BaseClient client = BaseClient.getInstance();
        if (activity != null && client != null && client.isStandardSession()) {
            CqeManager.requestPendingTasks(activity);
        }
    }

    /** Forgets the pending tasks status (and the CQE services, which the next session loads again). */
    public void clearSubmissions() {
        CqeManager.getInstance().reset();
    }
}
