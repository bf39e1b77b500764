package atws.shared.activity.base;

/**
 * Holds the activity logic that a state opens its pages through (see ContactUsTask).
 */
public class PersistentSettings {
    public final BaseActivityLogic<?> m_host;

    public PersistentSettings(BaseActivityLogic<?> host) {
        m_host = host;
    }

    public static BaseActivityLogic<?> getHost(PersistentSettings settings) {
        return settings.m_host;
    }
}
