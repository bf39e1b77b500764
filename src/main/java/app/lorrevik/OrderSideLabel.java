/*
 * Drives a header label whose text and icon change as an app bar scrolls. The constructor
 * registers an OffsetListener on the AppBarLayout, which sets the scrolled flag on every change of
 * offset and calls refreshView. When scrolled, the label shows the header with the value text and
 * loses its trailing icon and clickability. When fully expanded, it shows the header with the idle
 * text and, unless disabled, gets its icon and clickability back. setSide sets the header and
 * refreshes, while setValueText and setIdleText only store text until the next refresh.
 */
package app.lorrevik;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.app.R;

import com.google.android.material.appbar.AppBarLayout;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class OrderSideLabel {

    public final LinearLayout container;
    public TextView labelView = null;
    public final int iconResId;
    public boolean disabled;
    public String headerText;
    public String idleText;
    public CharSequence valueText;
    public boolean scrolled;

    public OrderSideLabel(LinearLayout container, AppBarLayout appBarLayout, String initValueText, int iconResId) {
        this.container = container;
        try {
            // The container's first child is taken as the label; if that fails, the message is
            // logged and labelView stays null, which setLabel checks for.
            labelView = (TextView) container.getChildAt(0);
        } catch (Exception e) {
            CommonUtils2.logErrorMessage(e.getMessage());
        }
        this.iconResId = iconResId;
        this.valueText = initValueText;
        appBarLayout.addOnOffsetChangedListener(new OffsetListener());
    }

    /**
     * Nothing in this class clears the disabled flag, so after this call refreshView never gives
     * back the icon or the click.
     */
    public void disable() {
        disabled = true;
        container.setClickable(false);
        setIconVisible(false);
    }

    public boolean isScrolled() {
        return scrolled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setValueText(String value) {
        valueText = value;
    }

    /**
     * 'B' and 'S' choose Buy and Sell; any other code falls back to the order status string.
     */
    public void setSide(char side) {
        switch (side) {
            case 'B':
                headerText = AndroidResources.getString(R.string.BUY);
                break;
            case 'S':
                headerText = AndroidResources.getString(R.string.SELL);
                break;
            default:
                headerText = AndroidResources.getString(R.string.ORDER_STATUS);
        }
        refreshView();
    }

    public final void setIconVisible(boolean visible) {
        // Relative compound drawables are ordered start, top, end, bottom, and only the end slot
        // (index 2) is replaced, so the other three are kept.
        Drawable[] drawables = labelView.getCompoundDrawablesRelative();
        if (visible) {
            labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], AppCompatResources.getDrawable(labelView.getContext(), iconResId), drawables[3]);
            // Tints the newly set icon to the label's current text color.
            setTextColor(labelView.getCurrentTextColor());
        } else {
            labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], null, drawables[3]);
        }
    }

    public void setTextColor(int textColor) {
        labelView.setTextColor(textColor);
        // getCompoundDrawables returns left, top, right and bottom, and empty slots come back
        // null, so those are skipped.
        for (Drawable d : labelView.getCompoundDrawables()) {
            if (d != null) {
                d.setTint(textColor);
            }
        }
    }

    public void setIdleText(String text) {
        idleText = text;
    }

    public void setLabel(String prefix, CharSequence value) {
        if (labelView != null) {
            if (value != null) {
                // For example, prefix "Buy" with value "100" gives "Buy 100", while a null value
                // shows the prefix alone.
                labelView.setText(String.format("%s %s", prefix, value));
            } else {
                labelView.setText(prefix);
            }
        }
    }

    public final void refreshView() {
        if (isScrolled()) {
            setLabel(headerText, valueText);
            setIconVisible(false);
            container.setClickable(false);
        } else {
            setLabel(headerText, idleText);
            if (!isDisabled()) {
                setIconVisible(true);
                container.setClickable(true);
            }
        }
    }

    public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Only a changed offset triggers a refresh; starting at -1 means the first callback at
         * offset 0 still refreshes.
         */
        public int lastOffset = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
            if (i != lastOffset) {
                lastOffset = i;
                // any non-zero offset means the app bar is no longer fully expanded
                scrolled = i != 0;
                refreshView();
            }
        }
    }
}
