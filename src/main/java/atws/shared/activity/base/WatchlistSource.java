/*
 * Four watchlist sources, each with a fixed string name; get maps a name back to its constant by a
 * linear scan and returns null when none matches.
 */
package atws.shared.activity.base;

import utils.CommonUtils2;

/**
 * Enum that represents possible user watchlist source.
 */
public enum WatchlistSource {
    PAPER_CONFIG("local_paper"),
    PAPER_CLOUD("cloud_paper"),
    LIVE_CONFIG("local_prod"),
    LIVE_CLOUD("cloud_prod"),
    ;

    private final String m_name;

    private WatchlistSource(String name) {
        m_name = name;
    }

    public static WatchlistSource get(String name) {
        for (WatchlistSource source : values()) {
            if (CommonUtils2.equalStrings(name, source.m_name)) {
                return source;
            }
        }
        return null;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        // Prints the constant, e.g. WatchlistSource:PAPER_CLOUD; getName gives the stored string.
        return "WatchlistSource:" + name();
    }
}
