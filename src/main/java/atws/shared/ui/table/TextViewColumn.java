/*
 * Base table adapter for tables that also drive a single TextView. The text view is optional:
 * prepareRows writes getDisplayText into it only when one has been attached, and attaching one
 * through setTextView fills it at once. Subclasses supply the text by overriding getDisplayText,
 * which defaults to empty.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.widget.TextView;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.util.BaseUIUtil;

import app.ids.AttrIds;
import app.model.BaseRow;

public abstract class TextViewColumn<RowType extends BaseRow> extends BaseTableAdapter<RowType> {
    /**
     * May stay null; every method here that uses it checks first.
     */
    public TextView textView;

    public TextViewColumn(Activity act, int viewId, Layout2<RowType> activityLayout) {
        super(act, viewId, activityLayout);
    }

    public TextViewColumn(ActivityHost activityHost, int spinId, Layout2<RowType> activityLayout) {
        super(activityHost, spinId, activityLayout);
    }

    public TextViewColumn(BaseActivityDelegate fragment, int spinId, Layout2<RowType> internalLayout2) {
        super(fragment, spinId, internalLayout2);
    }

    @Override
    public void prepareRows() {
        if (textView != null) {
            textView.setText(getDisplayText());
        }
    }

    public void updateTextColor() {
        if (textView != null) {
            textView.setTextColor(BaseUIUtil.getThemeColorForView(textView, AttrIds.columnTextColor));
        }
    }

    public String getDisplayText() {
        return "";
    }

    public boolean allowsOverflow() {
        return false;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        // Filled right away so a newly attached view shows current text without waiting for the
        // next prepareRows.
        prepareRows();
    }
}
