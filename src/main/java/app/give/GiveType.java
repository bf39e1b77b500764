/*
 * Defines full-screen policy ids for the give details, search and donate screens, plus checks over
 * a list of policy strings. matchesGiveFlow is true only when the list matches the full-screen
 * policy and matches none of the default, details or donate policies, while isDonation checks
 * donate alone.
 */
package app.give;

import atws.shared.web.FullscreenPolicy;

import java.util.List;

public class GiveType extends FullscreenPolicy {
    public static final GiveType DETAILS = new GiveType( "give_details");
    public static final GiveType SEARCH = new GiveType( "give_search");
    public static final GiveType DONATE = new GiveType("give_donate");

    public GiveType(String id) {
        super(id);
    }

    public static boolean matchesGiveFlow(List<String> strList) {
        boolean matchesGive = FullscreenPolicy.matches(FullscreenPolicy.DEFAULT_POLICY, strList) || FullscreenPolicy.matches(DETAILS, strList) || FullscreenPolicy.matches(DONATE , strList);

        return !matchesGive && FullscreenPolicy.matches(FullscreenPolicy.FULLSCREEN_POLICY, strList);
    }

    public static boolean isDonation(List<String> strList) {
        return FullscreenPolicy.matches(DONATE , strList);
    }
}
