package atws.shared.web;

import app.resources.AndroidResources;

/**
 * The lens web apps (contract scores shown over the app's screens); each has a settings page,
 * reached by its relative URL under the lens's tool link.
 */
public enum Lens {
    FIN("lens", atws.app.R.string.FIN_LENS),
    IMPACT("idb", atws.app.R.string.IMPACT_LENS);

    private final String m_codeName;
    private final int m_titleRes;

    Lens(String codeName, int titleRes) {
        m_codeName = codeName;
        m_titleRes = titleRes;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The lens of the code name; null for an unknown one. */
    public static Lens byCodeName(String codeName) {
        for (Lens lens : values()) {
            if (lens.m_codeName.equals(codeName)) {
                return lens;
            }
        }
        return null;
    }

    public String settingsRelativeURL() {
        return "settings";
    }

    public String settingsTitle() {
        return AndroidResources.getString(m_titleRes);
    }
}
