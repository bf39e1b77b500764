package account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data of one account that the order entry shows next to the quantity; kept per account id in
 * the Cache until the session is reset.
 */
public class AccountData {

	public static class Cache {
		private static final Map<String, AccountData> s_data = new ConcurrentHashMap<>();

		/** Drops the data of every account (Control.resetSession). */
		public static void clear() {
			s_data.clear();
		}
	}
}
