package app.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import app.ids.ViewIds;

import atws.shared.util.BaseUIUtil;

import utils.FlaggedValue;

/**
 * Message dialog built from a flagged value: its name is the message and its value, if any, a
 * second line. Subclasses put their own buttons in applyMessage.
 */
public class ButtonMessageDialog extends MessageDialog2 {

    public ButtonMessageDialog(Activity activity, int activityId, FlaggedValue message) {
        super(activity, activityId, (String) null, (Drawable) null, (Runnable) null);
        applyMessage(message);
    }

    /**
     * The label is optional in the layout a subclass picks.
     */
    protected void applyMessage(FlaggedValue message) {
        TextView label = (TextView) getContentView2().findViewById(ViewIds.label);
        if (label != null && message != null) {
            String text = message.getValue() != null ? message.getName() + "\n" + message.getValue() : message.getName();
            label.setText(isHtmlMessage() ? BaseUIUtil.htmlToLinkedSpannable(text) : text);
        }
    }
}
