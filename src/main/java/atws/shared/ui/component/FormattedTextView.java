/*
 * Text view that renders numbers through a NumberTextFormatter built from its XML attributes in
 * every constructor, and runs text through the privacy-mode formatting inherited from
 * PrivacyModeTextView. Plain numbers go through setWrappedNumber, while setNumberWithColor picks
 * coloured or plain output depending on whether privacy mode is active.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView to display formatted and colored number values.
 */
public class FormattedTextView extends atws.shared.ui.component.PrivacyModeTextView {

    /**
     * Built from the attributes in each constructor, or from null attributes in the code-only
     * constructor, so it is set once construction has finished.
     */
    public atws.shared.ui.component.NumberTextFormatter m_formattedTextViewLogic;

    public FormattedTextView(Context context) {
        super(context);
        m_formattedTextViewLogic = atws.shared.ui.component.NumberTextFormatter.fromAttributes(this, null);
    }

    public FormattedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_formattedTextViewLogic = atws.shared.ui.component.NumberTextFormatter.fromAttributes(this, attrs);
    }

    public FormattedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_formattedTextViewLogic = atws.shared.ui.component.NumberTextFormatter.fromAttributes(this, attrs);
    }

    public void setNumber(Number number) {
        setWrappedNumber(number, null);
    }

    /**
     * Sets the number as colored text, or as plain text while privacy mode is active.
     */
    public void setNumberWithColor(Number number, String zeroValueReplacement, int positiveValueColor) {
        if (isPrivacyModeActive()) {
            // While privacy mode is active the positive-value colour is dropped and only the plain
            // formatting is shown.
            super.setText(m_formattedTextViewLogic.formatPlain(number, zeroValueReplacement));
        } else {
            super.setText(m_formattedTextViewLogic.formatColored(number, zeroValueReplacement, positiveValueColor));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Text set by callers passes through getPrivacyModeFormattedText before the inherited
        // setter receives it.
        super.setText(getPrivacyModeFormattedText(text), type);
    }

    /**
     * Sets the formatted number, masked if privacy mode is active.
     */
    public void setWrappedNumber(Number number, String zeroReplacementValue) {
        super.setText(getPrivacyModeFormattedText(m_formattedTextViewLogic.formatPlain(number, zeroReplacementValue)));
    }
}
