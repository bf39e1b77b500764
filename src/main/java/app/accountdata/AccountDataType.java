/*
 * Describes one kind of account data: a translated label, a one-letter query code, and a loading
 * title built from both. The four shared instances act as keys in the data store, which compares
 * them by identity, so a newly constructed type would not match their registered sets.
 */
package app.accountdata;

import app.locale.LocalizedStrings;

import utils.StringUtils;

public class AccountDataType {
  public static final AccountDataType KEY_DATA = new AccountDataType(LocalizedStrings.translate(LocalizedStrings.mktValue), "K");
  public static final AccountDataType FUTURES_DATA = new AccountDataType(LocalizedStrings.translate(LocalizedStrings.funds), "F");
  public static final AccountDataType MARKET_DATA = new AccountDataType(LocalizedStrings.translate(LocalizedStrings.margins), "M");
  public static final AccountDataType BALANCE_DATA = new AccountDataType(LocalizedStrings.translate(LocalizedStrings.balances), "B");
  public static final AccountDataType[] ALL_TYPES = new AccountDataType[]{BALANCE_DATA, MARKET_DATA, FUTURES_DATA, KEY_DATA};

  public final String label;
  public final String code;
  public final String displayTitle;

  public AccountDataType(String label, String code) {
    this.label = label;
    this.code = code;
    // Built once from the translated loading word, a space, the label and an ellipsis.
    displayTitle = StringUtils.concat4(LocalizedStrings.translate(LocalizedStrings.loading), " ", getLabel(), "...");
  }

  public String getDisplayTitle() {
    return displayTitle;
  }

  public String getLabel() {
    return label;
  }

  public String getCode() {
    return code;
  }
}
