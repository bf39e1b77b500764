/*
 * Lists the two tick color schemes. A stored code name maps back to a scheme through byCodeName,
 * and the localized display name is looked up on each call.
 */
package atws.shared.persistent;

import app.ids.StringIds;

import app.resources.AndroidResources;

public enum TicksColorSchema {
    REGULAR("Regular") {
        @Override
        public String displayName() {
           return AndroidResources.getString(StringIds.ticks_regular);
        }
    },
    INVERSE("Inverse") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.ticks_inverse);
        }
    };

    /**
     * Returns null for an unknown value, and for null, since equals(null) is false.
     */
    public static TicksColorSchema byCodeName(String value) {
        for (TicksColorSchema entry : values()) {
            if (entry.codeName().equals(value)) {
                return entry;
            }
        }
        return null;
    }

    public abstract String displayName();

    private final String m_codeName;

    TicksColorSchema(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }
}
