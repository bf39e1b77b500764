/*
 * Generic receiver for one quote object of type T, or an error message.
 */
package app.options;

public interface QuoteListener<T> {
  void onError(String message);

  void onQuote(T data);
}
