/*
 * Turns one JSON object describing a scanned check into an immutable CheckRequest, adding the
 * check's routing, account and check numbers to the transaction fields held by TransactionData.
 * The static parse method reads each key with a fallback, converts the request date from seconds
 * to milliseconds and passes everything to the constructor. toString prints every field for
 * logging.
 */
package AlvoVik;

import org.json.JSONObject;

/**
 * Entry for check scanning operations; represents a scanned check request.
 */
public class CheckRequest extends TransactionData {

	public final String routingNumber;
	public final String accountNumber;
	public final String checkNumber;

	/**
	 * Missing keys fall back instead of failing: request_id becomes -1, state and amount become
	 * null, currency becomes USD and request_date becomes -1. An unrecognised state code throws
	 * from the TransactionState constructor. A non-numeric amount makes Float.parseFloat throw
	 * NumberFormatException.
	 */
	public static CheckRequest parse(JSONObject obj) throws TransactionState.TransactionStateType.UnknownTransactionStateTypeException {	
		final long requestId = obj.optLong("request_id", -1);
		final TransactionState state = obj.has("state")
				? new TransactionState(obj.optString("state"),obj.optString("state_msg", null))
				: null;
		final Float amount = obj.has("amount") ? Float.parseFloat( obj.optString("amount") ) : null;
		final String currency = obj.optString("currency", "USD" );
		// For example, a request_date of 5 becomes 5000 ms.
		final long requestDate = obj.has("request_date")
				? obj.optLong("request_date") *1000 // Convert to ms
						: -1;
		final String routingNumber = obj.optString("check_routing_number", null );
		final String accountNumber = obj.optString("check_account_number", null );
		final String checkNumber = obj.optString("check_number", null );

		return new CheckRequest(requestId,state,amount,currency,requestDate,routingNumber,accountNumber,checkNumber);
	}

	public CheckRequest(long _requestId,TransactionState _state,Float _amount,String _currency,long _requestDate,
			String _routingNumber,String _accountNumber,String _checkNumber) {
		super(_requestId,_state,_amount,_currency,_requestDate);
		this.routingNumber = _routingNumber;
		this.accountNumber = _accountNumber;
		this.checkNumber = _checkNumber;
	}

	@Override
	public String toString() {
		return "{ requestId: " + requestId
		+ ", routingNumber: \"" + routingNumber + "\""
		+ ", accountNumber: \"" + accountNumber + "\""
		+ ", checkNumber: \"" + checkNumber + "\""
		+ ", amount: " + amount
		+ ", state: " + state
		+ ", requestDate: " + requestDate
		+ " }";
	}
}
