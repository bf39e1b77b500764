package app.options;

/**
 * A market data snapshot as the server sent it; the values are the raw text of the message.
 */
public class SnapshotData {
  public final String symbol;
  public final String bid;
  public final String ask;
  public final String last;
  public final String volume;

  public SnapshotData(String symbol, String bid, String ask, String last, String volume) {
    this.symbol = symbol;
    this.bid = bid;
    this.ask = ask;
    this.last = last;
    this.volume = volume;
  }
}
