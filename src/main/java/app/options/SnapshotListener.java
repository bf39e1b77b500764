/*
 * Receives one parsed market snapshot, or an error message.
 */
package app.options;

public interface SnapshotListener {
  void onError(String message);

  void onSnapshot(SnapshotData data);
}
