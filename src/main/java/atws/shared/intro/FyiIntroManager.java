package atws.shared.intro;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.fyi.FyiIntroDescriptor;
import app.fyi.FyiIntroRegistry;

import functions.Mapper;

/**
 * The FYI intros and the ids of the intros whose notification is pending.
 */
public class FyiIntroManager {
    private static final FyiIntroManager s_instance = new FyiIntroManager();

    private final FyiIntroRegistry m_intros = new FyiIntroRegistry();
    private final Set<String> m_pendingNotifications = Collections.synchronizedSet(new HashSet<String>());

    /** The app's intros. */
    public static FyiIntroManager instance() {
        return s_instance;
    }

    /**
     * The first intro that the finder maps to true; null when none does.
     */
    public FyiIntroDescriptor findDescriptor(Mapper<FyiIntroDescriptor, Boolean> finder) {
        for (FyiIntroDescriptor intro : m_intros) {
            if (Boolean.TRUE.equals(finder.map(intro))) {
                return intro;
            }
        }
        return null;
    }

    /** Drops the pending notification of the intro, so it is not shown. */
    public void removeNotification(String introId) {
        m_pendingNotifications.remove(introId);
    }
}
