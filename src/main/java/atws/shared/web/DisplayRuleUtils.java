package atws.shared.web;

import java.util.List;

/**
 * Tests on the display rules of a web app page.
 */
public class DisplayRuleUtils {

    public static boolean contains(DisplayRule rule, List<String> rules) {
        return FullscreenPolicy.matches(rule, rules);
    }
}
