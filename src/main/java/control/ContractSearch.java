package control;

import app.contract3.ComboContract;
import app.contract3.ContractDescription2;

/**
 * Resolves a contract to its description from the record that Control keeps for it (made if none
 * is kept yet), as ContractDescription2.descriptionFromRecord reads a record.
 */
public class ContractSearch {
	private final Control m_control;

	public ContractSearch( Control control ) {
		m_control = control;
	}

	/** The description of the contract; a null contract gives null. */
	public ContractDescription2 resolveContract( ComboContract contract, ComboContract parent, String dataSource ) {
		if( contract == null ) {
			return null;
		}
		Record r = m_control.getRecord( contract, parent, dataSource );
		return new ContractDescription2( ContractDescription2.getUnderlyingSymbol( r ), r.getCompanyName(), r.getExpiryText(),
				r.getExchange(), null, r.getSecType(), r.getIssuer(), null, null, contract, r.getContractDescription(),
				r.isEventContract(), false );
	}
}
