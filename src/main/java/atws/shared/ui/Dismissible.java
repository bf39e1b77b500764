package atws.shared.ui;

/**
 * Lets clients to define custom dismiss callback for the dialogs, etc.
 *
 */
public interface Dismissible {

  /**
   * Called to close the dialog or view this is attached to.
   */
  void dismiss();
}
