package atws.shared.web;

/**
 * Display rules that a web app page is opened with for a contract.
 */
public class WebAppRules {
    /** The page is about the contract (conid and exchange) it was opened for. */
    public static final FullscreenPolicy CONID_EXCHANGE = new FullscreenPolicy("conid_exchange");
}
