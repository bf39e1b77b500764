// A plain stand-in for the broker's server (not the real one): the master account of a user who may refer friends.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Friend referral (Global Trader's menu entry, LaunchConfig) is offered to a user with a master
 * account: AllocationDataHolder.getFirstAccount, an account whose allocation id holds the
 * allocation's parent id (AllocationDataHolder.createAccount). The flat allocation that LoginJob
 * sends gives no allocation ids, so no account is a master. For its user USER the stand-in sends
 * the accounts as one account-type set instead (a group under 20231 GROUP_TAG, as
 * AllocationDetailsHolder reads it: 20640 type 'A', 20639 the accounts' allocation ids, 20636 the
 * accounts, 20637 their codes), each account's allocation id its own id, with the primary account's
 * id as the parent (20379 PARENT_ALLOCATION_ID): the primary account is the master.
 */
public final class ReferralJob {
    /** The stand-in's user who holds a master account. */
    public static final String USER = "referrer";

    private ReferralJob() {
    }

    /** The allocation message, with the master account's set for USER (the set goes last: a group runs to the message's end). */
    static Fix withMaster(String user, Fix message, List<Account> accounts, String primary) {
        if (!USER.equals(user)) {
            return message;
        }
        List<String> ids = accounts.stream().map(Account::getId).collect(Collectors.toList());
        return message.put(FixTags.PARENT_ALLOCATION_ID.getId(), primary)
                .put(FixTags.GROUP_TAG.getId(), "A")
                .put(FixTags.allocationType.getId(), "A")
                .put(FixTags.allocationId.getId(), String.join(";", ids))
                .put(FixTags.accountIds.getId(), String.join(";", ids))
                .put(FixTags.accountName.getId(), String.join(FixUtils.RS_STRING, ids));
    }
}
