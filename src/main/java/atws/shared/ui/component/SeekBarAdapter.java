/*
 * Maps an integer seek bar position to a float value, minValue plus progress times step, and keeps
 * a label in step with it. The constructor sets itself as the bar's listener, widens the range to
 * cover the current position and forwards touches on the label and an optional panel to the bar.
 * Every progress change rewrites the label, but only user changes reach the change listener, so
 * setValue and setRange calls never notify it.
 */
package atws.shared.ui.component;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import java.text.NumberFormat;

import defaults.ConditionsModel.SeekRange;

import app.ids.DrawableIds;
import app.ids.ViewIds;


import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * Holds SeekBar value in the range between min and max values with step.
 * Supports sub units formatting using setDecimalPlaces.
 * Adds prefix/suffix to the label using setPrefix/setSuffix.
 * ReverseSeekBarAdapter displays VALUE instead of ProgressValue with ProgressValue = -VALUE
 * Note that internal value can be negative
 */
public class SeekBarAdapter implements SeekBar.OnSeekBarChangeListener {

    public interface ValueChangeListener {
        void onValueChanged();
    }

    /**
     * May be null; onProgressChanged checks before calling it.
     */
    public final ValueChangeListener changeListener;
    public final SeekBar seekBar;
    public final TextView label;
    /**
     * When true, positive values get a plus sign; negative values get a minus sign either way.
     */
    public final boolean showSign;
    public float minValue = 0;
    public float maxValue = 10;
    public float step = 1;
    public String prefix, suffix;
    /**
     * While null, the label shows the value rounded to a whole number.
     */
    public NumberFormat numberFormat;
    /** The label shows the value divided by this, e.g. 1000 with the suffix "K". */
    public float displayScale = 1;

    public SeekBarAdapter(View container, ValueChangeListener changeListener) {
        this(container, false, changeListener);
    }

    public SeekBarAdapter(View container, boolean showSign, ValueChangeListener changeListener) {
        this(container, ViewIds.seek_bar, ViewIds.seek_bar_label, showSign, changeListener, ViewIds.seek_bar_touch_panel);
    }

    public SeekBarAdapter(View container, int seekBarId, int labelId, boolean showSign, ValueChangeListener changeListener, int touchPanelIds) {
        seekBar = (SeekBar) container.findViewById(seekBarId);
        label = (TextView) container.findViewById(labelId);
        seekBar.setOnSeekBarChangeListener(this);
        this.showSign = showSign;
        this.changeListener = changeListener;
        // If the bar's starting progress maps outside 0 to 10, the range is widened, which resets
        // progress to 0; the label is written either way.
        adjustRange();

        Drawable thumb = seekBar.getContext().getResources().getDrawable(DrawableIds.seek_bar_thumb);
        thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
        // Offsets the thumb by a quarter of its intrinsic width.
        seekBar.setThumbOffset((thumb.getIntrinsicWidth() / 4));
        seekBar.setSecondaryProgress(0);
        // touches on the label and the panel are forwarded to the seek bar
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A copy is dispatched and then recycled, leaving the original event untouched for
                // the view that received it.
                MotionEvent copy = MotionEvent.obtain(event);
                boolean handled = seekBar.dispatchTouchEvent(copy);
                copy.recycle();
                return handled;
            }
        };
        label.setOnTouchListener(listener);
        // -1 means there is no touch panel.
        if (touchPanelIds != -1) {
            container.findViewById(touchPanelIds).setOnTouchListener(listener);
        }
    }

    public void updateLabel() {
        float value = getValue();
        // The sign is stripped here and added back after prefix and suffix, so -1500 with
        // displayScale 1000, no number format, prefix "$" and suffix "K" becomes -$2K.
        float absValue = Math.abs(value) / displayScale;
        String text = numberFormat == null ? Integer.toString(Math.round(absValue)) : numberFormat.format(absValue);
        if (CommonUtils2.isNotEmpty(prefix)) {
            text = prefix + text;
        }
        if (CommonUtils2.isNotEmpty(suffix)) {
            text += suffix;
        }
        if (value < 0) {
            text = "-" + text;
        } else if (value > 0 && showSign) {
            text = "+" + text;
        }
        label.setText(BaseUIUtil.applyBidi(text));
    }

    /**
     * Only widens the range to take in the current value, never narrows it. Example: progress 12
     * with min 0, max 10 and step 1 gives 12, so max becomes 12, and setRange then resets progress
     * to 0, leaving the value at min.
     */
    public void adjustRange() {
        float value = computeValue();
        boolean needAdjust = false;
        if (value < minValue) {
            minValue = value;
            needAdjust = true;
        }
        if (value > maxValue) {
            maxValue = value;
            needAdjust = true;
        }
        if (needAdjust) {
            setRange(minValue, maxValue, step);
        }
        updateLabel();
    }


    /**
     * @return current value in units of min/max/step (may be negative)
     */
    public float getValue() {
        return computeValue();
    }

    public float computeValue() {
        int progress = seekBar.getProgress();
        // Example: min -5, step 0.5 and progress 4 give -3.
        return minValue + progress * step;
    }

    public void setValue(float value) {
        if (value < minValue || value > maxValue) {
            CommonUtils2.logErrorMessage("SeekBarAdapter progress=" + value + ", is out of min-max range [" + minValue + "-" + maxValue + "]");
        }
        // Out-of-range values are only logged; the quotient is rounded to the nearest step, so 2.9
        // steps gives progress 3 and the seek bar clamps anything beyond 0..max.
        int progress = Math.round((value - minValue) / step);
        seekBar.setProgress(progress);
    }

    public void setDecimalPlaces(int Digits) {
        // Uses the NumberUtils locale; up to Digits fraction digits are shown, with no trailing
        // zeros forced.
        numberFormat = NumberFormat.getInstance(NumberUtils.locale);
        numberFormat.setMaximumFractionDigits(Digits);
        numberFormat.setMinimumFractionDigits(0);
    }

    public void setRange(float min, float max, float step) {
        if (min > max && min + step > max && min > max - step) {
            CommonUtils2.logErrorMessage("SeekBarAdapter setMinMaxStep inconsistent: min=" + min + ", max=" + max + ", step=" + step);
        }
        this.minValue = min;
        this.maxValue = max;
        this.step = step;
        // Progress is reset to 0, so the value becomes min and any earlier position is lost; set
        // the value after the range.
        seekBar.setProgress(0);
        // The step count is truncated; min 0, max 1 and step 0.3 give max 3, so the top reachable
        // value is 0.9.
        seekBar.setMax((int) ((max - min) / step));
    }

    public void setRangeFrom(SeekRange range) {
        setRange(range.getMin(), range.getMax(), range.getStep());

    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }


    @Override
    public final void onProgressChanged(SeekBar v, int progress, boolean isUser) {
        updateLabel();
        // isUser is false for setProgress calls made in code, so only touches notify the listener.
        if (isUser && changeListener != null) {
            changeListener.onValueChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

    /**
     * Converter logic to switch plus and minus
     */
    public static class ReverseSeekBarAdapter extends SeekBarAdapter {

        public ReverseSeekBarAdapter(View container, int seekBarId, int labelId, boolean showSign, ValueChangeListener changeListener, int touchPanelId) {
            super(container, seekBarId, labelId, showSign, changeListener, touchPanelId);
        }

        @Override
        public float getValue() {
            // The label reads this, so an internal -3 is displayed as 3.
            return -super.getValue();
        }

        @Override
        public void setValue(float value) {
            // Stores the position of the negated value; setValue(2) with range -5 to 0 and step 1
            // sets progress 3.
            super.setValue(-value);
        }
    }
}
