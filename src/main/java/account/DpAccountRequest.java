package account;

import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.Optional2;

/**
 * Asks for the default trading account, or sets it: to the given account, or to none when the
 * account is absent. The reply, with the default's allocation id, goes to an AccountResponseHandler.
 */
public class DpAccountRequest extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "DpAccount";

	public DpAccountRequest() {
		super(TYPE);
	}

	public static DpAccountRequest create() {
		DpAccountRequest request = new DpAccountRequest();
		request.addNewId();
		return request;
	}

	public static DpAccountRequest fromAccount(Optional2<AllocationAccount> account) {
		DpAccountRequest request = create();
		AllocationAccount acct = account.orElse(null);
		request.addField(FixTags.ALLOCATION_ID.create(acct != null ? acct.getAllocationId() : ""));
		return request;
	}
}
