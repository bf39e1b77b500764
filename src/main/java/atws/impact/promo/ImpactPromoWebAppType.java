package atws.impact.promo;

/**
 * Promo web app page types with their URL paths.
 */
public enum ImpactPromoWebAppType {
    OPTIONS_REQUEST("promo/requestOptions"),
    OPTIONS_PENDING("promo/pendingOptions");

    private final String m_urlPath;

    ImpactPromoWebAppType(String urlPath) {
        m_urlPath = urlPath;
    }

    public final String getUrlPath() {
        return m_urlPath;
    }
}
