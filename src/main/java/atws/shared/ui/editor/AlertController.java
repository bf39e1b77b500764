/*
 * Step list of decimals like its parent, except that the keyboard input type also allows a minus
 * sign for negative values.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

public class AlertController extends DoubleStepAdapter {
    public AlertController(Context context, double min, double max, double step, int scale) {
        super(context, min, max, step, scale);
    }

    @Override
    public int getInputType() {
        return super.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
