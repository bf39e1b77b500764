/*
 * Declares a no-argument execute callback that also inherits ErrorCallback's members.
 */
package lorvavia.core;

public interface ActionCallback extends ErrorCallback {
  void execute();
}
