package orders;

/** What the defaults of an existing order are asked for: the order, its contract and account. */
public class OrderDefaultsRequest {
	private final Long m_orderId;
	private final String m_conidEx;
	private final String m_account;

	public OrderDefaultsRequest( Long orderId, String conidEx, String account ) {
		m_orderId = orderId;
		m_conidEx = conidEx;
		m_account = account;
	}

	public Long getOrderId() {
		return m_orderId;
	}

	public String getConidEx() {
		return m_conidEx;
	}

	public String getAccount() {
		return m_account;
	}
}
