/*
 * Keeps one shared set of received push messages, tells registered listeners when messages are
 * added or cleared, and asks the current screen to refresh its FYI display. Adds and clears are
 * deferred through BaseTwsPlatform.post, and each UI refresh is posted as well, so callers only
 * queue the work. Read state lives on each PushMessage: dismiss marks one read, and countUnread,
 * isEmpty and getLatestMessage derive their answers from that flag. Table models subscribe through
 * Listener and rebuild their rows from getMessageList.
 */
package app.push2;

import android.app.Activity;

import app.activity.PushUpdateAware;
import app.navigation.AppPlatformHolder;
import app.text.CommonUtils2;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogController;

import com.raltara.service.PushJobSchedulerService;
import com.raltara.service.PushMessage;

import control.Control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import utils.ForEachList;

/**
 * Handles push messages received by tws.
 */
public class PushMessageHandler {
    /**
     * Membership follows PushMessage equality, so a message equal to one already held is not
     * stored a second time.
     */
    private final Set<PushMessage> messages = new HashSet<>(1);
    /**
     * Created lazily on the first getInstance call.
     */
    private static PushMessageHandler instance;
    /**
     * Holds Listener objects; addListener keeps a listener from being registered twice.
     */
    private final ForEachList listeners = new ForEachList();

    public static PushMessageHandler getInstance() {
        if (instance == null) {
            instance = new PushMessageHandler();
        }
        return instance;
    }

    /**
     * Add a message, notify listeners and update UI.
     */
    public void addMessage(final PushMessage message) {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are told even when the set already held an equal message, so they can
                // receive the same message more than once.
                messages.add(message);
                listeners.forEachItem(new ForEachList.ItemAction(){
                    @Override
                    public void accept(Object element) {
                        ((Listener) element).onMessageAdded(message);
                    }
                });
                refreshUi();
            }
        });
    }

    /**
     * Remove all messages, notify listeners and update UI.
     */
    public void clearMessages() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                messages.clear();
                listeners.forEachItem(new ForEachList.ItemAction(){
                    @Override
                    public void accept(Object element) {
                        ((Listener) element).onMessagesCleared();
                    }
                });
            }
        });
        // The UI refresh is requested here rather than inside the posted runnable; updateUi posts
        // its own runnable.
        updateUi();
    }

    public boolean isEmpty() {
        // Counts only unread messages, and countUnread reports zero when push is not allowed, so
        // this is true also when read messages remain or the feature is off.
        return countUnread() == 0;
    }

    private static void refreshUi() {
        updateUi();
    }

    /**
     * Mark the given unread push message as read and update UI.
     */
    public void dismiss(PushMessage message) {
        // Already-read messages return early, so expanding the same row again causes no extra UI
        // refresh.
        if (!message.isUnread()) return;
        message.markRead();
        updateUi();
    }
    
    /**
     * @return A copy of all messages.
     */
    public List<PushMessage> getMessageList() {
        // The copy lets callers iterate while the handler's set changes; its order follows the
        // HashSet and is not by date.
        return new ArrayList<PushMessage>(messages);
    }

    /**
     * @return The most recent unread message; null if none.
     */
    public PushMessage getLatestMessage() {
        List<PushMessage> list = getMessageList();
        if (CommonUtils2.isEmptyCollection(list)) {
            return null;
        }
        PushMessage result = null;
        for (PushMessage item : list) {
            if (!item.isUnread()) {
                // Skip read messages.
                continue;
            }
            // Strict after keeps the first unread message met when two share a date, and since set
            // order is unspecified the tie winner is not fixed. Example: unread messages at times
            // 100 and 200 plus a read one at 300 give the one at 200.
            if (result == null || item.getDate().after(result.getDate())) {
                result = item;
            }
        }
        return result;
    }

    public void addListener(Listener listener) {
        // A second registration of the same listener is logged and dropped, so each listener gets
        // one callback per event.
        if (listeners.contains(listener)) {
            PushJobSchedulerService.log("ignored duplicated subscription", "TwsPushMessageHandler:");
            return;
        }
        listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    public int countUnread() {
        // When the allowed features exclude push, the unread count is zero whatever the set holds.
        if (!Control.getInstance().getAllowedFeatures().isPushAllowed()) {
            return 0;
        }

        int result = 0;
        for (PushMessage item : messages) {
            if (item.isUnread()) {
                result++;
            }
        }
        return result;
    }

    private static void updateUi() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // The refresh is skipped until the platform holder is initialized and an FYI
                // manager exists; nothing retries it later.
                if (AppPlatformHolder.isInitialized()) {
                    FyiDialogController fyi = AppPlatformHolder.getFyiManager();
                    if (fyi != null) {
                        // The current activity is passed to the FYI manager as is, and only
                        // screens implementing PushUpdateAware get the extra callback.
                        Activity activity = AppPlatformHolder.getCurrentActivity();
                        fyi.updateFyi(activity);
                        if (activity instanceof PushUpdateAware) {
                            ((PushUpdateAware) activity).onTwsPushUpdated();
                        }
                    }
                }
            }
        });
    }

    /**
     * Callbacks run inside the runnables posted by addMessage and clearMessages, after the set has
     * already changed.
     */
    public interface Listener {
        void onMessageAdded(PushMessage message);

        void onMessagesCleared();
    }
}
