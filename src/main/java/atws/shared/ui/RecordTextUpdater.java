/*
 * Keeps a group of TextViews in line with a Record: the formatted last price in the state views,
 * the primary text, and a secondary text with a plus sign added when it starts with a digit.
 * Subclasses supply the three view lists and a tag name. updateFromRecord derives a status code,
 * and applyRecord writes changed texts, recolors the state views when the code differs from the
 * stored one, sets positive or negative text colors, and only then stores the new code. Codes 1, 5
 * and 6 count as active; entering them saves a view's normal colors for a later restore.
 */
package atws.shared.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.Record;

import app.ids.AttrIds;

import java.util.ArrayList;
import java.util.List;

import utils.Logger;


/**
 * Updates record specific text values and colors on single view container - holder, column, etc.
 * 1. Avoids view updates if data was not changed.
 * 2. Updates view colors if state is changed.
 */
public abstract class RecordTextUpdater {
    /**
     * Resolved once from the theme of the context of the view passed to the constructor.
     */
    public final int positiveColor;
    public final int negativeColor;
    public final int stateOneColor;
    public final int stateSixTextColor;
    public final int stateFiveTextColor;
    public final int stateFiveColor;

    /**
     * Captured from a state view when it enters an active state, and put back when it leaves one.
     */
    public ColorStateList normalTextColors;
    public Drawable normalBackground;
    /**
     * Last applied status code; -1 before the first record, which counts as inactive.
     */
    public int state = -1;
    /**
     * getTagName runs during base construction, before any subclass field initializers, so it must
     * not rely on them.
     */
    public final Logger logger = new Logger(getTagName() + "@" + hashCode());

    public RecordTextUpdater(View view) {
        positiveColor = BaseUIUtil.getThemeColor(view.getContext(), AttrIds.positive_color);
        negativeColor = BaseUIUtil.getThemeColor(view.getContext(), AttrIds.negative_color);
        stateOneColor = BaseUIUtil.getThemeColor(view.getContext(), AttrIds.state_one_background);
        stateSixTextColor = BaseUIUtil.getThemeColor(view.getContext(), AttrIds.state_six_text_color);
        stateFiveTextColor = BaseUIUtil.getThemeColor(view.getContext(), AttrIds.state_five_text_color);
        stateFiveColor = BaseUIUtil.getThemeColor(view.getContext(), AttrIds.state_five_background);
    }

    public abstract List<TextView> getStateViews();    

    public abstract List<TextView> getPrimaryViews();    

    public abstract List<TextView> getSecondaryViews();    

    public abstract String getTagName();

    public void updateFromRecord(Record r) {
        // The returned value serves both as the state code for the active checks and as the input
        // for price formatting.
        int statusColor = BaseUIUtil.getStatusColor(r, r.getStatus(), false);
        applyRecord(r, statusColor);
    }
    
    public void applyRecord(Record r, int statusColor) {
        updateRecordViews(r, statusColor);
        updateStateAndColors(r, statusColor);
        // Stored last, so during the updates above state still holds the previous code that
        // applyStateColors and applyState compare against.
        state = statusColor;
    }

    public void updateStateAndColors(Record r, int statusColor) {
        applyStateColors(statusColor);
        updateColors(r);
    }
    
    public void applyStateColors(int statusColor) {
        // Skipped when the code is unchanged, so repeated updates do not touch colors or
        // backgrounds.
        if (state != statusColor) {
            getStateViews().forEach(widget -> applyState(statusColor, widget));
        }
    }

    public void updateColors(Record r) {
        // Uses the negative color when BaseUIUtil.isNegative says so for the primary text, the
        // positive color otherwise. It runs after the state colors, on the primary and secondary
        // views.
        setTextColor(BaseUIUtil.isNegative(r.getPrimaryText()) ? negativeColor : positiveColor);
    }
    
    public void setTextColor(int color) {
        getPrimaryViews().forEach(v -> applyColor(color, v));
        getSecondaryViews().forEach(v -> applyColorValue(color, v));
    }
    public static void applyColor(int color, TextView v) {
        v.setTextColor(color);
    }
    public static void applyColorValue(int color, TextView v) {
        v.setTextColor(color);
    }

    public final boolean isActiveState(int state) {
        return state == 1 || state == 6 || state == 5;
    }

    public void updateRecordViews(Record r, int statusColor) {
        applyFormattedValue(r, statusColor);
        setTextStrings(r);
    }

    public void applyFormattedValue(Record r, int statusColor) {
        CharSequence val = formatValue(statusColor, r.getLastPrice());

        // String contents are compared, and applyRecordText then forces the set, since the
        // difference is already known.
        getStateViews().stream()
                       .filter(v -> textDiffersFromSequence(val, v))
                       .forEach(v -> applyRecordText(val, r, v));
    }

    public static boolean textDiffersFromSequence(CharSequence val, TextView v) {
        String current = v.getText().toString();
        String diff = val.toString();
        return !current.equals(diff);
    }

    private void applyRecordText(CharSequence val, Record r, TextView v) {
        // Ellipsized and bidi-adjusted according to the record's snapshot flag before being set.
        val = BaseUIUtil.ellipsizeAndBidi(val, r.getSnapshotFlag());
        setTextIfChanged(v, val, true);
    }

    public final CharSequence formatValue(int statusColor, String price) {
        if (price != null) {
            return BaseUIUtil.formatDisplayPrice(statusColor, price);
        }
        // A null last price gives an empty string, which clears the state views.
        return "";
    }

    public void setTextStrings(Record r) {
        String symStr = r.getPrimaryText();
        CharSequence str = BaseUIUtil.ellipsizeAndBidi(symStr, r.getSnapshotFlag());
        // The raw primary text is compared, but the ellipsized form is what gets set.
        getPrimaryViews().stream()
                         .filter(w -> textDiffers(symStr, w))
                         .forEach(w -> applySequence(str, w));
        String sequence = prefixPlus(r.getSecondaryText());
        getSecondaryViews().stream()
                           .filter(w -> textDiffersFrom(sequence, w))
                           .forEach(w -> applyString(sequence, w));
    }

    public Logger getLogger() {
        return logger;
    }
        
    /**
     * Example: from -1 to 5 the view's colors are saved, then the state-five text and background
     * are applied. From 5 to 1 the saved text colors are kept with the state-one background. From
     * 1 to 0 the saved colors and background are restored. State 6 changes only the text color.
     */
    private void applyState(int statusColor, TextView v) {
        boolean wasActive = isActiveState(this.state);
        boolean active = isActiveState(statusColor);
        if (wasActive && !active) {
            v.setTextColor(normalTextColors);
            v.setBackground(normalBackground);
        } else {
            if (!wasActive && active) {
                normalTextColors = v.getTextColors();
                normalBackground = v.getBackground();
            }

            if (statusColor == 1) {
                v.setTextColor(normalTextColors);
                v.setBackground(new ColorDrawable(stateOneColor));

            } else if (statusColor == 5) {
                v.setTextColor(stateFiveTextColor);
                v.setBackground(new ColorDrawable(stateFiveColor));

            } else if (statusColor == 6) {
                v.setTextColor(stateSixTextColor);
                v.setBackground(normalBackground);
            }
        }
    }

    /**
     * Skips null entries and treats a null array as empty, so the result never holds null.
     */
    public static List<TextView> toViewList(TextView ... primaryViews) {
        List<TextView> primary = new ArrayList<>();
        if (primaryViews != null) {
            for (TextView v : primaryViews) {
                if (v != null) {
                    primary.add(v);    
                }
            }
        }
        return primary;
    }
    
    public void setTextIfChanged(TextView widget, CharSequence text, boolean alwaysSet) {
        // Without alwaysSet, text equal to the current text is not set again.
        if (alwaysSet || ! widget.getText().equals(text)) {
            widget.setText(BaseUIUtil.applyBidi(text));
        }
    }

    public static boolean textDiffers(String str, TextView w) {
        return ! w.getText().equals(str);
    }

    public static boolean textDiffersFrom(String str, TextView w) {
        return ! w.getText().equals(str);
    }

    private void applyString(String str, TextView w) {
        setTextValue(w, str);
    }

    private void applySequence(CharSequence str, TextView w) {
        setTextSequence(w, str);
    }

    public String prefixPlus(String u2) {
        // Example: 0.45 becomes +0.45, while -0.45, null and an empty string are returned
        // unchanged.
        if (u2 != null && !u2.isEmpty() && Character.isDigit(u2.charAt(0))) {
            u2 = "+" + u2;
        }
        return u2;
    }

    public void setTextValue(TextView widget, CharSequence text) {
        widget.setText(BaseUIUtil.applyBidi(text));
    }

    public void setTextSequence(TextView widget, CharSequence text) {
        widget.setText(BaseUIUtil.applyBidi(text));
    }

}
