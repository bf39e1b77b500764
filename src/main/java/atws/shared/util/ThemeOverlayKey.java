/*
 * Immutable value key combining a code character and a style resource id, so two keys are equal
 * exactly when both fields match.
 */
package atws.shared.util;

public final class ThemeOverlayKey {
    public final char m_code;
    public final int m_styleId;

    public ThemeOverlayKey(char code, int styleId) {
        m_code = code;
        m_styleId = styleId;
    }

    public final char getCode() {
        return m_code;
    }

    public final int getStyleId() {
        return m_styleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ThemeOverlayKey)) return false;

        ThemeOverlayKey other = (ThemeOverlayKey) o;

        if (m_code != other.m_code) return false;
        if (m_styleId != other.m_styleId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For code 'A' (65) and style id 2 the hash is 31 * 65 + 2 = 2017.
        int result = Character.hashCode(m_code);
        result = 31 * result + Integer.hashCode(m_styleId);
        return result;
    }

    @Override
    public String toString() {
        return "ApplicationThemeOverlay(m_code=" + m_code + ", m_styleId=" + m_styleId + ")";
    }
}
