/*
 * Holds one account's check-scan enrolment and request history, built from JSON by parseWithFlags.
 * Bit 1 of the flags turns on reading the request_list or dd_request_list array into
 * CheckRequestSummary entries, along with the matching enrolment flag. Bit 2 turns on reading
 * cs_request_list into CheckRequest entries, along with cs_enabled. parse sets both bits. toString
 * hides both lists unless AlvoVikClient.testMode is set.
 */
package AlvoVik;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckScanAccount {
	
	public final String routingNum;
	public final String accountId;
	public final String ibAccountId;
	public final boolean ddEnrolled;
	public final boolean csEnrolled;
	public final boolean reviewed;
	public final String memo;
	/**
	 * Unlike the other fields, days is not final and can be changed after parsing.
	 */
	public int days;
	
	public final CheckRequestSummary[] ddList;
	public final CheckRequest[] csList;

	public CheckScanAccount(String accountId,String ibAccountId,String routingNum,boolean ddEnrolled,boolean csEnrolled,boolean reviewed,String memo,
			int days,
			CheckRequestSummary[] ddList,
			CheckRequest[] csList) {
		this.accountId = accountId;
		this.ibAccountId = ibAccountId;
		this.routingNum = routingNum;
		this.ddEnrolled = ddEnrolled;
		this.csEnrolled = csEnrolled;
		this.reviewed = reviewed;
		this.memo = memo;
		this.days = days;
		this.ddList = ddList;
		this.csList = csList;
	}

	@Override
	public String toString() {
		if (AlvoVikClient.testMode) {
			return "{ accountId: \"" + accountId + "\""
					+ ", ibAccountId: \"" + ibAccountId + "\""
					+ ", routingNum: \"" + routingNum + "\""
					+ ", days: " + this.days
					+ ", ddEnrolled: " + ddEnrolled
					+ ", ddList: " + Arrays.toString(ddList)
					+ ", csEnrolled: " + csEnrolled
					+ ", csList: " + Arrays.toString(csList)
					+ " }";
		}

		return "{ accountId: \"" + accountId + "\""
				+ ", ibAccountId: \"" + ibAccountId + "\""
				+ ", routingNum: \"" + routingNum + "\""
				+ ", days: " + this.days
				+ ", ddEnrolled: " + ddEnrolled
				+ ", ddList: <redacted> "
				+ ", csEnrolled: " + csEnrolled
				+ ", csList: <redacted> "
				+ " }";
	}

	/**
	 * Flags 3 has bits 1 and 2 set, so both lists and both enrolment flags are read.
	 */
	public static CheckScanAccount parse(JSONObject obj) throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
		return parseWithFlags(obj, 3);
	}
	public static CheckScanAccount parseWithFlags(JSONObject obj, int flags) throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
		JSONArray ddJsonList;
		CheckRequestSummary[] ddList = null;
		boolean ddEnrolled = false;
		// A missing days_back becomes Integer.MAX_VALUE.
		int days = obj.optInt("days_back", Integer.MAX_VALUE);
		// The test (flags | 1) == flags holds only when bit 1 is already set. For example, flags 2
		// gives 3, which is not 2, so this block is skipped, ddList stays null and ddEnrolled
		// stays false.
		if ((flags | 1) == flags) {
			// request_list wins over dd_request_list when both are present. If the chosen key
			// holds something other than an array, optJSONArray gives null and no list is built.
			if (obj.has("request_list")) {
				ddJsonList = obj.optJSONArray("request_list");
			} else if (obj.has("dd_request_list")){
				ddJsonList = obj.optJSONArray("dd_request_list");
			} else {
				ddJsonList = null;
			}
			if (ddJsonList != null) {
				final int size = ddJsonList.length();
				ddList = new CheckRequestSummary[size];
				for(int i=0;i<size;++i) {
					CheckRequestSummary dd = CheckRequestSummary.parseObject(ddJsonList.optJSONObject(i));
					ddList[i] = dd;
				}
			}
			// dd_enrolled wins over enrolled. If neither key is present, the value stays false.
			if (obj.has("dd_enrolled")) {
				ddEnrolled = obj.optBoolean("dd_enrolled");
			} else if (obj.has("enrolled")) {
				ddEnrolled = obj.optBoolean("enrolled");
			}
		}

		JSONArray csJsonList;
		CheckRequest[] csList = null;
		boolean csEnrolled = false;
		if ((flags | 2) == flags) {
			csJsonList = obj.optJSONArray("cs_request_list");
			if (csJsonList != null) {
				final int size = csJsonList.length();
				csList = new CheckRequest[size];
				for(int i=0;i<size;++i) {
					CheckRequest cs = CheckRequest.parse(csJsonList.optJSONObject(i));
					csList[i] = cs;
				}
			}
			csEnrolled = obj.optBoolean("cs_enabled");
		}

		// This parser always sets reviewed to false and memo to null. Missing ID keys become empty
		// strings through optString.
		return new CheckScanAccount(obj.optString("acct_id"),
				obj.optString("ib_acct_id"),
				obj.optString("routing_num"),
				ddEnrolled,
				csEnrolled,
				false,
				null,
				days,
				ddList, 
				csList);
	}
}
