package app.options;

/**
 * The basic performance figures of an option strategy as the server sent them; the values are the
 * raw text of the message.
 */
public class PerformanceBasicData {
  private final String description;
  private final String probabilityTitle;
  private final String maxLoss;
  private final String breakEvenPrices;
  private final String maxReturn;

  public PerformanceBasicData(String description, String probabilityTitle, String maxLoss, String breakEvenPrices, String maxReturn) {
    this.description = description;
    this.probabilityTitle = probabilityTitle;
    this.maxLoss = maxLoss;
    this.breakEvenPrices = breakEvenPrices;
    this.maxReturn = maxReturn;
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
