package orders.editor2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Top-level container to associate user input with a value collected as an outcome of user interaction.
 */
public class NumericEditorDialog extends WheelEditorDialog {

  public NumericEditorDialog(final Activity context, final Intent intent, final PriceDialog.ResultListener listener, final ViewGroup container, final View hostPanel) {
    super(context, intent, listener, container, hostPanel);
  }

  /**
   * Accept the user-selected value.
   */
  public static interface ValueListener {
    void onResult(DialogInterface dialog, Double value);
  }
}
