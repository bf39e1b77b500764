/*
 * Reports a PIN change outcome as a boolean, plus ErrorCallback's members.
 */
package lorvavia.core;

public interface PinChangeResultCallback extends ErrorCallback {
  void onResult(boolean isChanged);
}
