/*
 * Receives a strike list with its currency, or an error message.
 */
package app.options;

import java.util.List;

public interface StrikeListener {
  void onError(String message);

  void onContracts(String currency, List<StrikeContracts> items);
}
