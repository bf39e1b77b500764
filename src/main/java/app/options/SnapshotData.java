package app.options;

/**
 * A market data snapshot as the server sent it; the values are the raw text of the message.
 * The option performance details screen reads the basic performance figures of the same reply
 * (description, probability title, max loss, break-even prices, max return); no tag of the
 * snapshot response carries them yet, so they keep their default until one does.
 */
public class SnapshotData {
  public final String symbol;
  public final String bid;
  public final String ask;
  public final String last;
  public final String volume;
  private String description;
  private String probabilityTitle;
  private String maxLoss;
  private String breakEvenPrices;
  private String maxReturn;

  public SnapshotData(String symbol, String bid, String ask, String last, String volume) {
    this.symbol = symbol;
    this.bid = bid;
    this.ask = ask;
    this.last = last;
    this.volume = volume;
  }

  public String getDescription() {
    return description;
  }

  public String getProbabilityTitle() {
    return probabilityTitle;
  }

  public String getMaxLoss() {
    return maxLoss;
  }

  /** The break-even prices, joined by the separator the details screen splits on. */
  public String getBreakEvenPrices() {
    return breakEvenPrices;
  }

  public String getMaxReturn() {
    return maxReturn;
  }
}
