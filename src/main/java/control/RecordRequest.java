package control;

import app.contract3.ComboContract;

/** What Control.getRecordFor needs to make a record: the contract, its sec type code and exchange. */
public class RecordRequest {
	private final ComboContract m_conidEx;
	private final String m_secTypeCode;
	private final String m_exchange;

	public RecordRequest( ComboContract conidEx, String secTypeCode, String exchange ) {
		m_conidEx = conidEx;
		m_secTypeCode = secTypeCode;
		m_exchange = exchange;
	}

	public ComboContract getConidEx() {
		return m_conidEx;
	}

	public String getSecTypeCode() {
		return m_secTypeCode;
	}

	public String getExchange() {
		return m_exchange;
	}
}
