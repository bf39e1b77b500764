/*
 * Text input layout that reports its inner edit text's baseline, offset by that edit text's top,
 * so parents align on the typed text; without an edit text it falls back to the default.
 */
package atws.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class BaselineSupportTextInputLayout extends TextInputLayout {

  public BaselineSupportTextInputLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public int getBaseline() {
    EditText editText = getEditText();
    if (editText != null) {
      return editText.getTop() + editText.getBaseline();
    } else {
      return super.getBaseline();
    }
  }
}
