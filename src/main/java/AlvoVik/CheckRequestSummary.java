/*
 * Parses a check request summary from JSON, together with an optional list of aggregated entries
 * that are themselves CheckRequestSummary objects built with the shorter constructor. parse takes
 * raw text and returns null for null or empty input. parseObject reads aggr_list first and then
 * the outer object. getOptionalBoolean turns a missing or non-boolean flag into null. toString
 * hides amount, currency and bank unless AlvoVikClient.testMode is set.
 */
package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of a check request, optionally with its aggregated entries.
 */
public class CheckRequestSummary extends TransactionData {

	public static CheckRequestSummary parse(String json) throws TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
		return ((json==null) || json.isEmpty()) ? null : parseObject( new JSONObject(json) );
	}
	public static CheckRequestSummary parseObject(JSONObject obj) throws TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
		
		// optJSONArray returns null when aggr_list is absent or not an array. An empty array also
		// leaves aggregates null, so callers get null rather than an empty list.
		JSONArray aggrsObj = obj.optJSONArray("aggr_list");
		ArrayList<CheckRequestSummary> aggregates = null;
		if ((aggrsObj!=null) && (aggrsObj.length()>0)) {
			aggregates = new ArrayList<CheckRequestSummary>();
			for(int i=0;i<aggrsObj.length();++i) {
				// getJSONObject throws JSONException if an element is not an object, and that
				// aborts the whole parse.
				JSONObject aggObj = aggrsObj.getJSONObject(i);
				final TransactionState state = aggObj.has("state")
						? new TransactionState(aggObj.optString("state"),aggObj.optString("state_msg", null))
						: null;
				final Float amount = aggObj.has("amount") ? Float.parseFloat( aggObj.optString("amount") ) : null;
				final long requestDate = aggObj.has("request_date")
						? aggObj.optLong("request_date") *1000 // Convert to ms
								: -1;
	
				// Aggregated entries use the six-argument constructor, so their update deadline is
				// 0 and their flags and nested aggregates are null. Currency falls back to null
				// here, whereas CheckRequest falls back to USD.
				CheckRequestSummary dd = new CheckRequestSummary(aggObj.optLong("request_id", -1), state, amount, aggObj.optString("currency", null), aggObj.optString("from_bank", null), requestDate);
				aggregates.add(dd);
			}
		}
		final TransactionState state = obj.has("state")
				? new TransactionState(obj.optString("state"),obj.optString("state_msg", null))
				: null;
		final Float amount = obj.has("amount") ? Float.parseFloat( obj.optString("amount") ) : null;
		final long requestDate = obj.has("request_date")
				? obj.optLong("request_date") *1000 // Convert to ms
						: -1;
		// update_deadline is read in seconds; for example, 90 becomes 90000 ms. A missing key
		// gives -1.
		final long updateDeadline = obj.has("update_deadline")
				? 1000*obj.optLong("update_deadline") // Convert to ms
						: -1;
		return new CheckRequestSummary(obj.optLong("request_id", -1), state, amount, obj.optString("currency", null), obj.optString("from_bank", null), requestDate,
				updateDeadline, getOptionalBoolean(obj,"update_allowed"), getOptionalBoolean(obj,"update_required"),
				getOptionalBoolean(obj, "allow_auth_action"), getOptionalBoolean(obj, "allow_deny_action"), aggregates);
	}

	/**
	 * JSONObject.getBoolean throws JSONException both for a missing key and for a value that is
	 * neither a boolean nor the text true or false. Both cases return null, which keeps true,
	 * false and absent as three separate results.
	 */
	public static Boolean getOptionalBoolean(JSONObject obj, String name) {
		try {
			final Boolean val = obj.getBoolean(name);
			return val;
		}
		catch(JSONException ignore) {
			return null;
		}
	}

	public final String fromBank;
	/**
	 * In ms
	 */
	public final long updateDeadline;
	public final Boolean updateAllowed;
	public final Boolean updateRequired;
	public final Boolean allowAuthAction;
	public final Boolean allowDenyAction;

	public final ArrayList<CheckRequestSummary> aggregates;

	public CheckRequestSummary(final long _requestId, TransactionState _state,Float _amount,String _currency,String _fromBank,long _requestDate,
			long _updateDeadline, Boolean _updateAllowed, Boolean _updateRequired,
			Boolean _allowAuthAction, Boolean _allowDenyAction, ArrayList<CheckRequestSummary> _aggregates) {
		super(_requestId, _state, _amount, _currency, _requestDate);
		this.fromBank = _fromBank;
		this.updateDeadline = _updateDeadline;
		this.updateAllowed = _updateAllowed;
		this.updateRequired = _updateRequired;
		this.allowAuthAction = _allowAuthAction;
		this.allowDenyAction = _allowDenyAction;
		this.aggregates = _aggregates;
	}

	/**
	 * Sets updateDeadline to 0, not the -1 that parseObject uses for a missing deadline, and
	 * leaves every flag and the aggregate list null.
	 */
	public CheckRequestSummary(final long _requestId, TransactionState _state,Float _amount,String _currency,String _fromBank,long _requestDate) {
		super(_requestId, _state, _amount, _currency, _requestDate);
		this.fromBank = _fromBank;

		this.updateDeadline = 0;
		this.updateAllowed = null;
		this.updateRequired = null;
		this.allowAuthAction = null;
		this.allowDenyAction = null;
		this.aggregates = null;
	}

	@Override
	public String toString() {
		// Only in test mode are amount, currency and bank printed; otherwise each is replaced by
		// <redacted>. Neither branch prints allowAuthAction, allowDenyAction or aggregates.
		if (AlvoVikClient.testMode) {
			return "{ REQUEST_ID: " + requestId + ", STATE: " + state + ", AMOUNT: " + amount + ", CURRENCY: " + currency + ", FROM_BANK " + fromBank + ", REQUEST_DATE: " + requestDate + ", UPDATE_DEADLINE: " + updateDeadline
					+ ", UPDATE_ALLOWED: " + updateAllowed
					+ ", UPDATE_REQUIRED: " + updateRequired
					+ " }";
		}

		return "{ REQUEST_ID: " + requestId + ", STATE: " + state + ", AMOUNT: <redacted>" + ", CURRENCY: <redacted>" + ", FROM_BANK <redacted>" + ", REQUEST_DATE: " + requestDate
				+ ", UPDATE_DEADLINE: " + updateDeadline
				+ ", UPDATE_ALLOWED: " + updateAllowed
				+ ", UPDATE_REQUIRED: " + updateRequired
				+ " }";
	}
}
