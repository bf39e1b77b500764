/*
 * Parses one recurring investment object from the server into immutable fields, keeping the owning
 * account number handed in by RecurringInvAccount. Keys read with get must be present and well
 * typed, or the JSONException is logged with the object and rethrown; keys read with opt fall back
 * to defaults instead.
 */
package atws.shared.torvitec;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class TorviTec {
    public final int investmentId;
    public final int conId;
    public final String accountId;
    public final double amount;
    public final String currency;
    public final RecurringInvPurchaseMethod purchaseMethod;
    public final RecurringInvFrequency frequency;
    public final Long startDate;
    public final Long endDate;
    public final Long deleteDate;
    public final Long nextMaturityDate;
    public final boolean active;
    public final boolean autoConvertFx;

    public TorviTec(JSONObject obj, String accountId) throws JSONException {
        this.accountId = accountId;
        try {
            this.investmentId = obj.getInt("torviTecId");
            this.conId = obj.getInt("conid");
            this.amount = obj.getDouble("amount");
            this.currency = obj.getString("currency");
            // Unknown purchase method or frequency codes do not throw here; getByCodeName returns
            // null, so these two fields may be null even after a successful parse.
            this.purchaseMethod = RecurringInvPurchaseMethod.getByCodeName(obj.getString("purchaseMethod"));
            this.autoConvertFx = obj.optBoolean("isAutoConvertFX", false);
            this.frequency = RecurringInvFrequency.getByCodeName(obj.getString("frequency"));
            // optLong returns 0 for a missing or unparsable key, so an absent date is stored as 0
            // boxed into a Long, not as null.
            this.startDate = obj.optLong("startDate");
            this.endDate = obj.optLong("endDate");
            this.deleteDate = obj.optLong("deleteDate");
            this.nextMaturityDate = obj.optLong("nextMaturityDate");
            // Like isAutoConvertFX above, a missing isActive counts as false.
            this.active = obj.optBoolean("isActive", false);
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("RecurringInvestmentsRemoteAPI Can not parse recurring investment data: " + obj, e);
            throw e;
        }
    }

    public double getAmount() {
        return amount;
    }

    public int getConId() {
        return conId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAccountId() {
        return accountId;
    }

    public RecurringInvFrequency getFrequency() {
        return frequency;
    }

    public boolean isActive() {
        return active;
    }

    public Long getNextMaturityDate() {
        return nextMaturityDate;
    }

    public RecurringInvPurchaseMethod getPurchaseMethod() {
        return purchaseMethod;
    }

    public int getInvestmentId() {
        return investmentId;
    }
}
