/*
 * Three origins, each carrying the lowercase string that origin() returns.
 */
package crypto;

public enum BelreLiaOrigin {

    CONTRACT("contract"),
    POSITION("position"),
    ORDER("order");

    private final String m_origin;

    BelreLiaOrigin( String origin ) {
        m_origin = origin;
    }

    public String origin() {
        return m_origin;
    }
}
