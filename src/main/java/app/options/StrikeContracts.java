/*
 * One strike row of a chain: the strike text with its call and put values, plus the strike parsed
 * as a number when the object is built.
 */
package app.options;

import utils.CommonUtils2;

public class StrikeContracts {
  private final String strike;
  private final String call;
  private final String put;
  /**
   * Null when the strike text is not a valid double, for example the empty string optString gives
   * for a missing strike; that case is logged.
   */
  private Double strikeValue;

  public StrikeContracts(String strike, String call, String put) {
    this.strike = strike;
    this.call = call;
    this.put = put;
    try {
      strikeValue = Double.parseDouble(strike);
    } catch (NumberFormatException ex) {
      strikeValue = null;
      CommonUtils2.logErrorMessage("Strike value is not a double number");
    }
  }

  public String getCall() {
    return call;
  }

  public String getPut() {
    return put;
  }

  public String getStrike() {
    return strike;
  }

  public Double getStrikeValue() {
    return strikeValue;
  }

  @Override public String toString() {
    return "OptionChainStrikeContractsData{"
        + "strike='"
        + strike
        + '\''
        + ", call='"
        + call
        + '\''
        + ", put='"
        + put
        + '\''
        + '}';
  }
}
