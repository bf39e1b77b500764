package app.options;

/**
 * Receives one parsed quote response, either as data or as error text.
 */
public interface QuoteListener {
  void onError(String message);

  void onQuote(QuoteData data);
}
