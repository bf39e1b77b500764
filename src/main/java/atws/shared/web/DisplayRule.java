package atws.shared.web;

/**
 * Display rules of the web app pages that change how the page behaves.
 */
public class DisplayRule extends FullscreenPolicy {
    /** Opening the same contract again closes the page instead. */
    public static final DisplayRule CLOSE_ON_SAME_CONTRACT = new DisplayRule("close_on_same_contract");

    public DisplayRule(String key) {
        super(key);
    }
}
