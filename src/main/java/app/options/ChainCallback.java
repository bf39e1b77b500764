/*
 * Signals that a chain load finished, or failed with message text.
 */
package app.options;

public interface ChainCallback {
  void onDone();

  void onError(String text);
}
