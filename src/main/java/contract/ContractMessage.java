package contract;

import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Contract search request: a pattern searched by symbol and/or company name, either as a full
 * (traditional) search or as the quick type-ahead one.
 */
public class ContractMessage extends FixMessage {

	/** What the pattern is matched against; sent by name in the search key. */
	public enum SearchBy {
		SYMBOL,
		NAME,
		SYMBOL_AND_COMPANY
	}

	/** The full search or the quick one run while the user types; sent by name. */
	public enum SearchType {
		TRADITIONAL,
		TYPE_AHEAD
	}

	public ContractMessage() {
		// the message type of the contract search requests
		super("f");
	}

	/**
	 * Fields that are null or empty are left out, so the server applies no restriction for them.
	 */
	public static ContractMessage create(String pattern, boolean requestMore, SearchBy searchBy, String secType,
			SearchType searchType, String exchange, String filter) {
		ContractMessage message = new ContractMessage();
		message.addNewId();
		message.addField(FixTags.SEARCH_PATTERN.create(pattern));
		message.addField(FixTags.REQ_MORE.create(requestMore));
		if (searchBy != null) {
			message.addField(FixTags.SEARCH_KEY.create(searchBy.name()));
		}
		if (searchType != null) {
			message.addField(FixTags.SEARCH_TYPE.create(searchType.name()));
		}
		if (CommonUtils2.isNotEmpty(secType)) {
			message.addField(FixTags.SEC_TYPE_FILTER.create(secType));
		}
		if (CommonUtils2.isNotEmpty(exchange)) {
			message.addField(FixTags.EXCHANGE.create(exchange));
		}
		if (CommonUtils2.isNotEmpty(filter)) {
			message.addField(FixTags.FILTERS.create(filter));
		}
		return message;
	}
}
