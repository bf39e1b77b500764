/*
 * Integer list of 1 to 99 shown with a trailing percent sign, which getPosition strips from typed
 * text before the parent parses it.
 */
package atws.shared.ui.editor;

import android.content.Context;

public class PercentEditorAdapter extends IntegerEditorAdapter {

    public PercentEditorAdapter(Context context) {
        super(context, 1, 99);
    }

    @Override
    public int getPosition(CharSequence s) {
        if (s.length() > 0 && s.charAt(s.length() - 1) == '%') {
            s = s.subSequence(0, s.length() - 1);
        }
        return super.getPosition(s.toString());
    }

    @Override
    public CharSequence formatItem(int i) {
        int number = indexToValue(i);
        return Integer.toString(number) + '%';
    }
}
