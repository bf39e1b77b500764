// A plain stand-in for the broker's server (not the real one): what the account's own pages need
// from it, the accounts' allocation properties and the links of the Balances tab and the futures
// delivery web apps.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The accounts' allocation properties (7606 ALLOCATION_PROPERTIES, one number per account in the
 * order of 20002 ACCOUNTS, split by RS), which AllocationDataHolder hands to
 * AllocationProperties.applyAllocationProperties: an account with allocation details that are
 * active (no inactive bit, 16) is accessible to the account's actions (FinancialPermissions:
 * the menu's Close positions). The stand-in's accounts are all active: no property bit set.
 * <p>
 * The links ("B", as TypedRestWebAppUrlLogic asks for a web app that no descriptor names) of the
 * Portfolio page's Balances tab (RestWebAppType.BALANCES, "portfolio_balances") and of the futures
 * delivery screen (PHYSICAL_DELIVERY, "physical_delivery"): a page under the stand-in's own
 * address, in the fields LinksRequestCommand reads (20474 result, 20283 the key, 20285 the URL).
 * The balances page loads without the single sign-on (no properties); the delivery page is a
 * single sign-on page (20282 "W", Link.isWebProperty), which the app opens with the web session
 * of a user with web access.
 */
public final class AccountPagesJob {
    private AccountPagesJob() {
    }

    /** The accounts' allocation properties, as the allocation carries them. */
    static String properties(List<Account> accounts) {
        return accounts.stream().map(account -> "0").collect(Collectors.joining(FixUtils.RS_STRING));
    }

    /** The link of one of the account's web apps; false for other keys (LoginJob answers them). */
    static boolean onLinks(Session session, Fix request) {
        List<String> keys = request.getAll(FixTags.LINK_SUBTYPE.getId());
        if (!keys.equals(List.of("portfolio_balances")) && !keys.equals(List.of("physical_delivery"))) {
            return false;
        }
        Fix reply = Fix.replyTo(request).put(FixTags.RESULT_CODE.getId(), 1).put(FixTags.LINK_SUBTYPE.getId(), keys.get(0))
                .put(FixTags.LINK_URL.getId(), "http://" + session.getServer().getAddress().getHostAddress() + ":"
                        + session.getServer().getPort() + "/" + keys.get(0) + "/");
        session.send("physical_delivery".equals(keys.get(0)) ? reply.put(FixTags.LINK_PROPERTIES.getId(), "W") : reply);
        return true;
    }
}
