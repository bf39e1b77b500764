package account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data of one account that the order entry shows next to the quantity; kept per account id in
 * the Cache until the session is reset.
 */
public class AccountData {
	private final String m_accountId;

	public AccountData( String accountId ) {
		m_accountId = accountId;
	}

	/** Drops the cached data of this account and asks the session for the account's data again. */
	public void requestRefresh() {
		if( m_accountId != null ) {
			Cache.s_data.remove( m_accountId );
		}
		control.Control.getInstance().refreshAccount();
	}

	public static class Cache {
		private static final Map<String, AccountData> s_data = new ConcurrentHashMap<>();

		/** The data of the account, made when first asked for; a null id gives data of no account. */
		public static AccountData get( String accountId ) {
			return accountId == null ? new AccountData( null ) : s_data.computeIfAbsent( accountId, AccountData::new );
		}

		/** Drops the data of every account (Control.resetSession). */
		public static void clear() {
			s_data.clear();
		}
	}
}
