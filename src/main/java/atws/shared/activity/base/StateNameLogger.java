package atws.shared.activity.base;

import android.app.Activity;

import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.LinksUtils;

/**
 * Default message state of a {@link BaseActivityLogic}: logs the name of the current state and shows
 * messages whose confirmation can open a web-app page.
 */
public class StateNameLogger extends BaseActivityLogic.MessageState {
    public final BaseActivityLogic<?> logic;

    public StateNameLogger(BaseActivityLogic<?> logic) {
        logic.super();
        this.logic = logic;
    }

    public void logName() {
        BaseActivityLogic.State state = logic.getCurrentState();
        logic.getLogger().log(".logStateName current state - " + (state == null ? "null" : state.getStateName()));
    }

    /**
     * Shows the message; confirming it opens the web-app page fileName under the given title.
     */
    public void showMessageWithLink(String message, final String fileName, final String linkTitle) {
        showMessageAndRun(message, new Runnable() {
            @Override
            public void run() {
                Activity activity = logic.activity();
                if (activity != null) {
                    logic.startLinkActivity(activity, SharedPersistentStorage.getInstance().getWebAppFileUrl(fileName), false, linkTitle, null);
                }
            }
        });
    }

    /**
     * Opens the general help page under the given title; no page is opened when no help URL is known.
     */
    public void openHelp(String title) {
        Activity activity = logic.activity();
        String url = LinksUtils.getHelpUrl();
        if (activity != null && url != null && !url.isEmpty()) {
            logic.startLinkActivity(activity, url, false, title, null);
        }
    }
}
