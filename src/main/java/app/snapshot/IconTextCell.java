/*
 * A text field holder that can also carry a title label with a status icon at the end of it. The
 * constructors that take a title id look the label up and set its text. Every constructor loads
 * the icon, which applyDrawables then attaches to the label and clearDrawables removes.
 */
package app.snapshot;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.ids.DrawableIds;
import app.ids.ResourceIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;

public class IconTextCell extends TextFieldHolder {

    public TextView textView2;
    public Drawable statusIcon;

    public IconTextCell(View cell, int descrId, int titleId, PrivacyDisplayMode privacyMode, String color) {
        super(cell.findViewById(descrId), ViewIds.cell_value, privacyMode, color);
        bindText(ViewIds.cell_title, titleId);
        loadIcon();
    }

    public IconTextCell(View cell, int descrId, int iconId, PrivacyDisplayMode privacyMode) {
        super(cell.findViewById(descrId), ViewIds.cell_value, privacyMode);
        bindText(ViewIds.cell_title, iconId);
        loadIcon();
    }

    /**
     * Binds no title, so textView2 stays null and both applyDrawables and clearDrawables do
     * nothing.
     */
    public IconTextCell(View cell, int vId, PrivacyDisplayMode privacyMode) {
        super(cell, vId, privacyMode);
        loadIcon();
    }

    public void applyDrawables() {
        if (textView2 != null) {
            textView2.setCompoundDrawablePadding(AndroidResources.getDimensionPixels(ResourceIds.icon_padding));
            textView2.setCompoundDrawablesRelative(null, null, statusIcon, null);
        }
    }

    /**
     * The bounds are set to a square of the icon_size dimension because
     * setCompoundDrawablesRelative draws each drawable at its own bounds; without them the icon
     * would have no size. A missing drawable is stored as null, and applyDrawables then shows no
     * end icon.
     */
    public final void loadIcon() {
        Context context = getRootView().getContext();
        final Drawable d = AppCompatResources.getDrawable(context, DrawableIds.status_icon);

        if (d != null) {
            int iconSize = AndroidResources.getDimensionPixels(ResourceIds.icon_size);
            d.setBounds(0, 0, iconSize, iconSize);
        }
        statusIcon = d;
    }

    public void clearDrawables() {
        if (textView2 != null) {
            textView2.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    /**
     * A titleId of -1 skips the lookup. A positive second argument is used as a string resource
     * for the label; any other value clears the label's text.
     */
    public void bindText(int titleId, int iconId) {
        if (titleId != -1) {
            textView2 = BaseUIUtil.findTextView(getRootView(), titleId);
            if (textView2 != null) {
                if (iconId > 0) {
                    textView2.setText(iconId);
                } else {
                    textView2.setText("");
                }
            }
        }
    }
}
