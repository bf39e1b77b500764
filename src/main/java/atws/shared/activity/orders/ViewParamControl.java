/*
 * Order parameter that only shows or hides one view and carries no value. Parsing, formatting and
 * reading all return null, and external values are ignored. Read-only means visible:
 * setReadOnly(true) shows the view, false sets it to GONE, and isReadOnlyState reports that
 * visibility.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public class ViewParamControl<T> extends OrderParamBase<T> {
    public final View view;

    public ViewParamControl(View viewToHandle, Activity activity, ValueListener callback) {
        // The short constructor passes Integer.MAX_VALUE for both the edit and the value view id.
        this(viewToHandle, activity, callback, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public ViewParamControl(View viewToHandle, Activity activity, ValueListener callback,
                            int editViewId, int valueViewId) {
        super(new OrderFieldsBuilder()
                .setActivity(activity)
                .setAnchor(viewToHandle)
                .setEditViewId(editViewId)
                .setValueViewId(valueViewId)
                .setListener(callback));
        this.view = viewToHandle;
    }

    @Override
    public void onExternalValue(Object value) {
    }

    @Override
    public T parseValue(String value) {
        return null;
    }

    @Override
    public String formatValue(T value) {
        return null;
    }

    @Override
    public T readValue() {
        return null;
    }

    @Override
    public void applyValueToView(T value) {
    }

    @Override
    public boolean isReadOnlyState() {
        // Only VISIBLE counts as read-only; INVISIBLE and GONE both report false.
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        view.setVisibility(readOnly ? View.VISIBLE : View.GONE);
    }
}
