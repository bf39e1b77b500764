/*
 * ViewParamControl with the default view ids; its setReadOnly override only delegates, so
 * read-only still shows the view and editable hides it.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public class SimpleViewParamControl extends ViewParamControl {
    public SimpleViewParamControl(View viewToHandle, Activity activity, OrderParamBase.ValueListener callback) {
        super(viewToHandle, activity, callback);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
    }
}
