/*
 * Text field that, when the app's allowed features deny non-ASCII input, installs a character
 * filter that drops every character outside the open range 0x1F to 0x80 and reports each dropped
 * one to an optional listener.
 */
package atws.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import control.Control;

public class AsciiEditText extends TextInputEditText {

  private CharacterFilter m_asciiFilter;

  public AsciiEditText(Context context) {
    super(context);
    init();
  }

  public AsciiEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AsciiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * The filter is built in every case so setInvalidCharacterListener always has a target. It is
   * only installed when non-ASCII input is denied, so otherwise the listener is never called.
   */
  private void init() {
    m_asciiFilter = new CharacterFilter();
    if (!Control.getInstance().getAllowedFeatures().allowsNonAsciiInput()) {
      setFilters(new InputFilter[]{m_asciiFilter});
    }

  }

  public void setInvalidCharacterListener(InvalidCharacterListener listener) {
    m_asciiFilter.setListener(listener);
  }

  public interface InvalidCharacterListener {

    void onInvalidChar(char c);
  }

  public static class CharacterFilter extends LoginFilter.UsernameFilterGeneric {
    /**
     * Range is exclusive, so 0x1F and 0x80 themselves are rejected and printable ASCII passes.
     */
    private static final char MIN_VALID_CHARACTER = (char) 0x1F;
    private static final char MAX_VALID_CHARACTER = (char) 0x80;

    public InvalidCharacterListener listener;

    public void setListener(InvalidCharacterListener listener) {
      this.listener = listener;
    }

    @Override
    public void onInvalidCharacter(char c) {
      // Reading the field once means the null check and the call use the same reference.
      InvalidCharacterListener currentListener = listener;
      if (currentListener != null) {
        currentListener.onInvalidChar(c);
      }
    }

    @Override
    public boolean isAllowed(char c) {
      // Example: 'A' (0x41) passes, while tab (0x09) and 0xE9 fail because they fall outside the
      // open range.
      return c > MIN_VALID_CHARACTER && c < MAX_VALID_CHARACTER;
    }
  }
}
