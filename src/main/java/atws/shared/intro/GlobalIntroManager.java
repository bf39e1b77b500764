package atws.shared.intro;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The introductions (one-time hints) shown in this session, by their key.
 */
public class GlobalIntroManager {
    private final Set<String> m_shown = Collections.synchronizedSet(new HashSet<String>());

    public boolean isIntroShown(String key) {
        return m_shown.contains(key);
    }

    public void markIntroShown(String key) {
        m_shown.add(key);
    }
}
