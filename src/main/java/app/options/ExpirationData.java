/*
 * Immutable record of one option expiration: its id, date text, regular flag and trading class, as
 * read from the expirations reply.
 */
package app.options;

public class ExpirationData {
  private final String id;
  private final String date;
  private final boolean regular;
  private final String tradingClass;

  public ExpirationData(String id, String date, boolean regular, String tradingClass) {
    this.id = id;
    this.date = date;
    this.regular = regular;
    this.tradingClass = tradingClass;
  }

  public String getDate() {
    return date;
  }

  public String getId() {
    return id;
  }

  public boolean isRegular() {
    return regular;
  }

  public String getTradingClass() {
    return tradingClass;
  }

  /**
   * The printed label is OptionChainExpirationData, not the class name, so search debug output by
   * that label.
   */
  @Override public String toString() {
    return "OptionChainExpirationData{"
        + "id='"
        + id
        + '\''
        + ", date='"
        + date
        + '\''
        + ", regular="
        + regular
        + ", tradingClass='"
        + tradingClass
        + '\''
        + '}';
  }
}
