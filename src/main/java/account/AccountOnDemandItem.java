/*
 * On-demand FIX messages keyed "am" for master or "ac" for client. Each gets a new id. An account
 * value field is added only when the account id has text, so createDefault builds a master item
 * with no account field. The key checks compare strings for equality.
 */
package account;

import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import com.connection.connect.OnDemandMessage;

public class AccountOnDemandItem extends FixMessage implements OnDemandMessage {

	public AccountOnDemandItem(final String key, final String accountId) {
		super(key);
		addNewId();
		if (!CommonUtils2.isEmptyText(accountId)) {
			addField(FixTags.ACCOUNT_VALUE_TAG.create(accountId));
		}
	}

	public static AccountOnDemandItem createDefault() {
		return createMasterItem(null);
	}

	public static AccountOnDemandItem createMasterItem(final String accountId) {
		return new AccountOnDemandItem("am", accountId);
	}
	
	public static AccountOnDemandItem createClientItem(final String accountId) {
		return new AccountOnDemandItem("ac", accountId);
	}
	
	public static boolean isOnDemandKey(final String key) {
		return isMasterKey(key) || isClientKey(key);
	}

	public static boolean isMasterKey(final String key) {
		return CommonUtils2.equalStrings(key, "am");
	}

	public static boolean isClientKey(final String key) {
		return CommonUtils2.equalStrings(key, "ac");
	}
}
