/*
 * Colors a table cell's text and background from the row's quote state. bind reads the state
 * through getValueState and hands it to bindValue. bindValue picks the text and background colors,
 * and writes "???" for state 2 when the text is not valid. applyColor puts the background color
 * either on a TextBackgroundDrawable, when the view can host one, or on the view itself.
 * Subclasses control clicking, the color source, dynamic coloring and background use through the
 * overridable hooks.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.MeasureCacheOwner;
import atws.shared.util.BaseUIUtil;

import app.model.BaseRow;

public abstract class ColoredTextViewHolder extends FixedLayoutHolder {
    /**
     * Non-null only when the text view is a TextBackgroundHost. In that case the color fills only
     * the area behind the text, not the whole view.
     */
    public final TextBackgroundDrawable backgroundDrawable;
    /**
     * Background color applied last, compared on the next applyColor to decide whether the measure
     * cache must be dropped.
     */
    public int colorValue;

    public ColoredTextViewHolder(View layout, int id, int wiPrc) {
        super(layout, id, wiPrc);
        final TextView textView = getTextView();
        // isClickable is called from this constructor, before any subclass field initializers have
        // run, so an override must not depend on subclass fields.
        if (isClickable() && textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable action = getClickAction();
                    if (action != null) {
                        action.run();
                    }
                }
            });
        }

        if (textView instanceof FixedColumnTextView) {
            if (layout instanceof MeasurableParent) {
                ((FixedColumnTextView) textView).mesurableParent((MeasurableParent) layout);
            }
        }

        if (textView instanceof TextBackgroundDrawable.TextBackgroundHost) {
            TextBackgroundDrawable.TextBackgroundHost host = (TextBackgroundDrawable.TextBackgroundHost) textView;
            backgroundDrawable = new TextBackgroundDrawable(host);
            textView.setBackgroundDrawable(backgroundDrawable);
        } else {
            backgroundDrawable = null;
        }
    }

    public boolean isTextValid() {
        return false;
    }

    public static PrecisionProvider asRecordWrapper(BaseRow row) {
        if (row instanceof PrecisionProvider) {
            return (PrecisionProvider) row;
        }
        return null;
    }

    public boolean isClickable(){
        return false;
    }

    public boolean isColorFromRow(){
        return false;
    }

    /**
     * With no overrides, the default color falls through getTextColor to the holder's default text
     * color.
     */
    public int getDefaultColor(BaseRow row) {
        return getTextColor(row);
    }

    public int getTextColor(BaseRow row) {
        return getDefaultTextColor();
    }

    public Runnable getClickAction() {
        return null;
    }

    public void applyColor(int color) {
        if (backgroundDrawable == null) {
            getTextView().setBackgroundColor(color);
        } else {
            backgroundDrawable.setBackgroundColor(color);
        }

        // The measure cache is invalidated only when the color actually changes. This check has to
        // run before colorValue is overwritten.
        if (colorValue != color && getTextView() instanceof MeasureCacheOwner) {
            ((MeasureCacheOwner) getTextView()).invalidateMeasureCache();
        }

        colorValue = color;
    }

    public boolean useDynamicColor(){
        return true;
    }


    public boolean useBackgroundColor() {
        return true;
    }

    public int computeColor(BaseRow row, int quoteFlagState) {
        return BaseUIUtil.getPriceColor(quoteFlagState, getDefaultColor(row), isColorFromRow(), getTextView().getContext());
    }

    public void bindValue(BaseRow row, int quoteFlagState) {
        // With background use on, the background color is derived from the quote state; otherwise
        // the plain background color is used unchanged.
        int backgroundColor = useBackgroundColor() ?
                BaseUIUtil.getDebitColor(quoteFlagState, getBackgroundColor(), isColorFromRow(), getTextView().getContext()) :
                getBackgroundColor();
        int color = useDynamicColor() ? computeColor(row, quoteFlagState) : getDefaultColor(row);

        // State 2 replaces the text with "???" unless the subclass reports the text as valid; the
        // colors are applied in both cases.
        if (quoteFlagState == 2 && !isTextValid()) {
            getTextView().setText("???");
        }

        getTextView().setTextColor(color);

        applyColor(backgroundColor);
    }

    @Override
    public void bind(int position, BaseRow row) {
        // Compares the text before and after bindValue with bidi marks stripped. super.bindRow
        // runs only when the visible text did not change.
        final String oldTextNoBidi = BaseUIUtil.stripBidiMarks(getTextView().getText().toString()); //text before binding, without bidi marks
        int quoteFlagState = getValueState(row);
        bindValue(row, quoteFlagState);
        String newTextNoBidi = BaseUIUtil.stripBidiMarks(getTextView().getText().toString()); //text after binding, without bidi marks
        if (oldTextNoBidi.equals(newTextNoBidi)) {
            super.bindRow(row);
        }
    }

    public abstract int getValueState(BaseRow row);
}
