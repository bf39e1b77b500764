package atws.shared.web;

/**
 * Display rules that a web app page is opened with for a contract.
 */
public class WebAppRules {
    /** The page is about the contract (conid and exchange) it was opened for. */
    public static final FullscreenPolicy CONID_EXCHANGE = new FullscreenPolicy("conid_exchange");
    /** The page was opened from the contract details. */
    public static final FullscreenPolicy OPENED_FROM_CD = new FullscreenPolicy("opened_from_cd");
}
