/*
 * Dialog that edits a Double with a DoubleWheelControl and reports the value to a ResultListener
 * on commit. On commit it calls prepareResult and then notifies the listener only when an editor
 * is set and, for a PriceInputField, holds a valid price. The editor field is set through
 * setEditor and read by getEditor, onCommit and the refresh task, which show schedules 200 ms
 * after the dialog appears. PriceInputField disables its confirm button and shows an
 * invalid-quantity toast whenever its text gives no usable value.
 */
package orders.editor2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import atws.shared.ui.component.DoubleWheelControl;
import atws.shared.ui.component.PickerPanel;

import app.locale.LocalizedStrings;

import utils.CommonUtils2;

/**
 * Dialog editing a Double value with a wheel control. On commit the value is passed to the {@link ResultListener}.
 */
public class PriceDialog extends OrderEditorDialog<Double> {

  public final ResultListener listener;
  /**
   * A Handler created without a Looper binds to the constructing thread's Looper, so refreshTask
   * runs on that thread.
   */
  public final Handler handler = new Handler();
  /**
   * Null until setEditor is called; onCommit and refreshTask check for null before use.
   */
  public DoubleWheelControl editor;

  public PriceDialog(final Context context, final Intent intent, final ResultListener listener) {
    super(context, intent);
    this.listener = listener;
    initFromIntent(intent);
  }

  public void initFromIntent(Intent intent) {
    throw null;
  }

  @Override
  public ViewGroup createContentView(Context context) {
    throw new AbstractMethodError();
  }

  @Override
  public void bindEditor(ViewGroup container) {
    throw new AbstractMethodError();
  }

  @Override
  public void setupEditor(ViewGroup contentView) {
    throw new AbstractMethodError();
  }

  @Override
  public PickerPanel<Double> getEditor() {
    return editor;
  }

  public void prepareResult() {
    throw null;
  }

  @Override
  public void onCommit() {
    prepareResult();
    DoubleWheelControl input = editor;
    // A plain DoubleWheelControl passes as soon as it exists, while a PriceInputField must also
    // hold a valid price.
    boolean okay = input != null && (!(input instanceof PriceInputField) || ((PriceInputField) input).isValidPrice());
    if (okay) {
      listener.onResult(this, getEditor().getResult());
    }
  }

  @Override
  public void show() {
    super.show();

    // refresh the editor text shortly after showing
    handler.postDelayed(refreshTask, 200L);
  }

  /**
   * Redraws the editor text, and skips the redraw while no editor is set.
   */
  public final Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      final DoubleWheelControl input = editor;
      if (input != null) {
        input.refreshText();
      }
    }
  };

  public void setEditor(DoubleWheelControl input) {
    this.editor = input;
  }

  public static class PriceInputField extends DoubleWheelControl {

    public Button confirmButton;

    /**
     * False for a null result and for any result that CommonUtils2.isNullOrSpecialDouble flags.
     */
    public boolean isValidPrice() {
      Double result = getResult();
      return result != null && !CommonUtils2.isNullOrSpecialDouble(result);
    }

    @Override
    public void setInputText(CharSequence text) {
      // Checks the text after the base class applies it: invalid text disables confirm and shows a
      // toast on each such call, and valid text re-enables confirm only when it was disabled.
      super.setInputText(text);

      if (!isValidPrice()) {
        confirmButton.setEnabled(false);
        Toast.makeText(container.getContext(), LocalizedStrings.translate(LocalizedStrings.invalidQuantity), Toast.LENGTH_SHORT).show();
      } else {
        if (!confirmButton.isEnabled()) {
          confirmButton.setEnabled(true);
        }
      }
    }

    protected PriceInputField() {
      super(null);
    }
  }

  /**
   * Accept the multi-decimal value input from the user.
   */
  public interface ResultListener {
    void onResult(DialogInterface dialog, Double price);
  }
}
