/*
 * Receives an error message, or the parsed exchanges and expirations together with the current
 * choice of each.
 */
package app.options;

import java.util.List;

public interface ExpirationListener {
  void onError(String message);

  void onExpirations(List<String> exchanges, String currentExchange,
      List<ExpirationData> expirations, ExpirationData current);
}
