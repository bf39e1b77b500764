/*
 * Maps each link kind to a string key and back: getByLinkType scans the constants for a key, and
 * linkType returns a constant's key. isUarApplicable asks LinksDescriptor's per-type index whether
 * any descriptor of this kind carries a user access right.
 */
package links;

import java.util.List;

import utils.CommonUtils2;

/**
 * The constructor argument, not the constant name, is the key used in lookups; RESEARCH_CAPS and
 * RESEARCH have keys that differ only in letter case.
 */
public enum LinkType {
    SSO_LINK_KEY("SSO"),
    ACCOUNT_MANAGEMENT__NO_AUTOLOGIN_SUBKEY("AM_NO_AUTOLOGIN"),
    ABOUT_LINK_KEY("about"),
    ABOUT_NEW_LINK_KEY("about_new"),
    TRADE_LINK_KEY("trade"), // trade link
    ACCOUNT_MANAGEMENT("account"), // account management
    ACCOUNT_MANAGEMENT_NEW("ACCOUNT_NEW"),
    ACCOUNT_MANAGEMENT_CHINESE("ACCOUNT_CHINESE"),
    TRANSFERS("TRANSFERS"),
    RESEARCH_CAPS("RESEARCH"),
    ACCOUNT_DEPOSIT("account_deposit"),
    ACCOUNT_WITHDRAW("account_withdraw"),
    COMPANY_LOGO("company_logo"),
    FEEDBACK_REST("feedback_rest"),
    MOBILE_TOUR("mobile_tour"),
    DELAYED_DATA_INFO("delayed_data_info"),
    GENERIC_DEMO("demo_url"),
    APP_COMPLETE("APP_COMPLETE"),
    ACCOUNT_PARTITION_LINK("account_partition"),
    INVESTORS_MARKETPLACE("investors_marketplace"),
    RESEARCH("Research"),
    TIPRANKS("tipranks"),
    LUMESIS("lumesis"),
    FX_FLAGS_BASE_URL("fx_flag_url"),
    PRICE_MGMT_INFO("price_mgmt_info"),
    MID_PRICE_MORE("mid_price_more"),
    GFIS("gfis"),
    FX_COMMISSION_RATES_URL("fx_commission_rates_url"),
    REST_TELEMETRY("rest_telemetry"),
    REST_IFRAMES("rest_iframes"),
    REST_IFRAMES_FE_CONFIG("rest_iframes_fe_config"),
    REST_AB_NOAUTH("rest_ab_noauth"),
    REST_API("rest_api"),
    AUTH_REDIRECT("auth_redirect"),
    CQE("cqe"),
    FAQ("faq"),
    CONTACT_US_HEADER("Contact Us"),
    IBOT_HELP_LINK("IBOT_HELP_LINK"),
    LEARN_MORE_ABOUT_CRYPTO("learn_more_crypto"),
    EU_COSTS_REPORT_SERVICES("eu_costs_report_services"),
    STATEMENTS_AND_TAX("statements_and_tax")
    ;

    private final String m_linkType;

    LinkType(String linkType) {
        m_linkType = linkType;
    }

    /**
     * Scans a fresh values() array in declaration order; the first constant whose key equalStrings
     * accepts wins, and null is returned when none matches.
     */
    public static LinkType getByLinkType(String paramString) {
        for (LinkType linkDescriptor : values()) {
            if(CommonUtils2.equalStrings(linkDescriptor.m_linkType, paramString)) {
                return linkDescriptor;
            }
        }

        return null;
    }

    /**
     *
     * Whether one of the links of this type has a UAR on it.
     */
    public boolean isUarApplicable() {
        // This is null when no descriptor uses this type, e.g. ABOUT_LINK_KEY, which gives false.
        // STATEMENTS_AND_TAX gives true: its first descriptor has no right, but later ones of that
        // type do.
        List<LinksDescriptor> byLinkType = LinksDescriptor.getByLinkType(this);
        if(byLinkType != null) {
            for (LinksDescriptor linksDescriptor : byLinkType) {
                if(linksDescriptor.isUarApplicable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String linkType() {
        return m_linkType;
    }
}
