/*
 * Builds the "f" FIX message for a contract search; buildSearchRequest adds a new id, then symbol,
 * exchange and the type's code as fields.
 */
package app.contract3;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class ContractSearchRequest extends FixMessage {

	public ContractSearchRequest() {
		super("f");
	}

	public static ContractSearchRequest buildSearchRequest(String symbol, SecType st, String exch) {
		ContractSearchRequest message = new ContractSearchRequest();

		message.addNewId();
		message.addField(FixTags.SYMBOL.create(symbol));
		message.addField(FixTags.EXCHANGE.create(exch));
		message.addField(FixTags.SEC_TYPE.create(st.toString()));
		
		return message;
	}

}
