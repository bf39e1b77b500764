/*
 * One row of an account data column: a display name, a key, and an optional notice, which is null
 * for error rows.
 */
package app.accountdata;

import account.AccountNotice;

import app.model.SimpleRow;

public class AccountRecord extends SimpleRow {
    public final String name;
    public final String key;
    public final AccountNotice account;

    public AccountRecord(String name, String key, AccountNotice account) {
        this.account = account;
        this.name = name;
        this.key = key;
    }

    public AccountNotice getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
