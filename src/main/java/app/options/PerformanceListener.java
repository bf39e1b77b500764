/*
 * Receives chart points and a target expiration id, or an error.
 */
package app.options;

import java.util.List;

public interface PerformanceListener {
  void onError(String message);

  void onPerformance(List<PerformancePoint> items, String optionId);
}
