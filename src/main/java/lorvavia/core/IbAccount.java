/*
 * Holds one account's ID, enrollment and disclaimer flags and limit text, builds it from JSON keys
 * that differ from the field names, and prints it in a labelled brace format.
 */
package lorvavia.core;

import org.json.JSONObject;

public class IbAccount {
    public final String accountId;
    public boolean enrolled;
    public boolean disclaimerSigned;
    /**
     * May be null, because fromJson passes null as the fallback when acct_limit_html is absent.
     */
    public String accountLimit;

    public IbAccount(String accountId, boolean enrolled, boolean disclaimerSigned, String accountLimit) {
        this.accountId = accountId;
        this.enrolled = enrolled;
        this.disclaimerSigned = disclaimerSigned;
        this.accountLimit = accountLimit;
    }

    /**
     * Creates an instance from a JSONObject
     */
    public static IbAccount fromJson(JSONObject obj) {
        // A missing ib_acct_id becomes an empty string and missing flags become false.
        return new IbAccount(
                obj.optString("ib_acct_id"),
                obj.optBoolean("enrolled"),
                obj.optBoolean("is_disclaimer_signed"),
                obj.optString("acct_limit_html", null)
        );
    }

    /**
     * {@inheritDoc}
     *
     * @return readable representation of the fields
     */
    @Override
    public String toString() {
        // A null limit prints as the text null.
        return "{ "
                + "IB_ACCT_ID: " + accountId + ", "
                + "ENROLLED: " + enrolled + ", "
                + "DISCLAIMER_REVIEWED: " + disclaimerSigned + ", "
                + "ACCT_LIMIT: " + accountLimit
                + " }";
    }
}
