package app.options;

/**
 * A quote as the server sent it; the prices are the raw text of the message.
 */
public class QuoteData {
  public final String symbol;
  public final String displayValue;
  public final String exchange;
  public final String bid;
  public final String ask;

  public QuoteData(String symbol, String displayValue, String exchange, String bid, String ask) {
    this.symbol = symbol;
    this.displayValue = displayValue;
    this.exchange = exchange;
    this.bid = bid;
    this.ask = ask;
  }
}
