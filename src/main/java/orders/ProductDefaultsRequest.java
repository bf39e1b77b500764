package orders;

/** What the order defaults of a product are asked for: the contract, and the account when given. */
public class ProductDefaultsRequest {
	private final String m_conidEx;
	private final String m_account;

	public ProductDefaultsRequest( String conidEx, String account ) {
		m_conidEx = conidEx;
		m_account = account;
	}

	public String getConidEx() {
		return m_conidEx;
	}

	public String getAccount() {
		return m_account;
	}
}
