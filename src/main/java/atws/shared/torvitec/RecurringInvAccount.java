/*
 * Builds one account's recurring investment data from a server JSON object, turning each entry of
 * its recurringInvestments array into a TorviTec tagged with this account's number. A parse
 * failure is logged with the whole object and rethrown, so the caller never receives a partly
 * built account.
 */
package atws.shared.torvitec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class RecurringInvAccount {
    public final String user;
    public final String accountNumber;
    public final boolean eligible;
    public final List<TorviTec> investments = new ArrayList<>();

    public RecurringInvAccount(JSONObject obj) throws JSONException {
        try {
            this.user = obj.getString("user");
            this.accountNumber = obj.getString("custAcctNumber");
            this.eligible = obj.optBoolean("isAcctEligible", false);
            // A missing or non-array recurringInvestments leaves the investment list empty rather
            // than failing; each entry receives accountNumber, which is why that field is read
            // before the loop.
            JSONArray recurrInvArray = obj.optJSONArray("recurringInvestments");
            if (recurrInvArray != null) {
                for (int j = 0; j < recurrInvArray.length(); j++) {
                    this.investments.add(new TorviTec(recurrInvArray.getJSONObject(j), this.accountNumber));
                }
            }
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("RecurringInvestmentsRemoteAPI Can not parse recurring inv account data: " + obj, e);
            throw e;
        }
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public boolean isEligible() {
        return eligible;
    }

    public List<TorviTec> getInvestments() {
        return investments;
    }
}
