/*
 * Declares a string validation check and a small holder pairing a dialog with the text field whose
 * input it collects.
 */
package atws.shared.util;

import android.app.Dialog;
import android.widget.EditText;

public interface InputValidator {

    boolean validate(String input);

    /**
     * Both fields are public and final, so the getters and direct field access always return the
     * same pair.
     */
    class DialogWithInput {
        public final Dialog dialog;
        public final EditText editText;

        public DialogWithInput(Dialog dialog, EditText editText) {
            this.dialog = dialog;
            this.editText = editText;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public EditText getEditText() {
            return editText;
        }
    }
}
