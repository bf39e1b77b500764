package atws.shared.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A display rule of a web app page, by its key; the rules of a page come as a list of keys in its
 * request parameters.
 */
public class FullscreenPolicy {
    public static final FullscreenPolicy DEFAULT_POLICY = new FullscreenPolicy("default");
    public static final FullscreenPolicy FULLSCREEN_POLICY = new FullscreenPolicy("fullscreen_policy");
    public static final FullscreenPolicy FULLSCREEN = new FullscreenPolicy("fullscreen");
    public static final FullscreenPolicy DISCLOSURE = new FullscreenPolicy("disclosure");
    public static final FullscreenPolicy SHARE = new FullscreenPolicy("share");
    public static final FullscreenPolicy TARGET = new FullscreenPolicy("target");
    public static final FullscreenPolicy NO_TITLE = new FullscreenPolicy("no_title");

    private final String m_key;

    public FullscreenPolicy(String key) {
        m_key = key;
    }

    public String key() {
        return m_key;
    }

    /** Whether the rules hold the policy's key. */
    public static boolean matches(FullscreenPolicy policy, List<String> rules) {
        return policy != null && rules != null && rules.contains(policy.m_key);
    }

    /** The rules with the policy's key added (once); the given list is not changed. */
    public static List<String> applyRule(List<String> rules, FullscreenPolicy policy) {
        List<String> result = rules == null ? new ArrayList<String>() : new ArrayList<String>(rules);
        if (!result.contains(policy.m_key)) {
            result.add(policy.m_key);
        }
        return result;
    }

    /** A page shows full screen under either full screen rule. */
    public static boolean isFullscreen(List<String> rules) {
        return matches(FULLSCREEN, rules) || matches(FULLSCREEN_POLICY, rules);
    }

    public static boolean hasItems(Collection<?> items) {
        return items != null && !items.isEmpty();
    }

    @Override
    public String toString() {
        return m_key;
    }
}
