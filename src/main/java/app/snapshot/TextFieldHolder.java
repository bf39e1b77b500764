/*
 * Wraps one TextView, looked up by id inside a root view, and keeps a default text and the view's
 * initial text color. setText puts the default in place of empty input, changes the view and
 * requests a relayout of the root only when the shown text differs, and clears the background for
 * blank text. The color setters skip values already applied and fall back to the initial color.
 */
package app.snapshot;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import app.colors.ArgbColor;

import utils.StringUtils;

public class TextFieldHolder {

    public final TextView m_textView;

    public View m_rootView;
    public String m_default = null;
    /**
     * The color is captured at construction, before any setTextColor call, and used as the
     * fallback color.
     */
    public final int m_defaultTextColor;

    public TextFieldHolder(View view, int id, PrivacyDisplayMode displayMode) {
        // The default is a single space, which isEmptyText treats as blank, so an empty field
        // keeps its height but gets no background.
        this(view, id, displayMode, " ");
    }

    public TextFieldHolder(View view, int id, PrivacyDisplayMode displayMode, String defaultValue) {
        this(view, id, displayMode, true, defaultValue);
    }

    public TextFieldHolder(View view, int id, PrivacyDisplayMode displayMode, boolean initDefault, String defaultValue) {
        m_rootView = view;
        m_textView = BaseUIUtil.findTextView(view, id);
        // The privacy mode is applied only when one is given and the found view supports it.
        if (displayMode != null && m_textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) m_textView).initPrivacyDisplayMode(displayMode);
        }
        m_defaultTextColor = m_textView.getCurrentTextColor();
        m_default = defaultValue;
        if (initDefault) {
            m_textView.setText(defaultValue);
        }
    }

    public final boolean isEmptyText(CharSequence text) {
        // A lone space counts as empty because it is the default placeholder text.
        return StringUtils.isEmptyText(text) || " ".equals(text);
    }

    public View getRootView() {
        return m_rootView;
    }

    public void setBackgroundColor(int color) {
        // Blank text always gets a transparent background, whatever color is passed in.
        if (isEmptyText(m_textView.getText().toString())) {
            color = ArgbColor.TRANSPARENT;
        }
        m_textView.setBackgroundColor(color);
    }

    public void setTextColor(int whatColor) {

        // The color is compared with the default color of the current color list, so repeated
        // calls with the same color do nothing.
        if (m_textView.getTextColors().getDefaultColor() != whatColor) {
            // Values for which StringUtils.isZeroOrMaxInt is true fall back to the original text
            // color instead of being applied.
            m_textView.setTextColor(StringUtils.isZeroOrMaxInt(whatColor) ? m_defaultTextColor : whatColor);
        }
    }

    public void setColors(int foregoundColor, int backgroundColor) {
        setTextColor(foregoundColor);
        setBackgroundColor(backgroundColor);
    }

    public void setText(CharSequence text) {
        if (StringUtils.isEmptyText(text)) {
            // Empty input shows the default instead, which may itself be null if the constructor
            // was given null.
            text = m_default;
        }
        // The view is changed and the root relaid out only when the text differs, which avoids a
        // layout pass on every identical update.
        if (!StringUtils.objectsEqual(text, m_textView.getText().toString())) {
            m_textView.setText(text);
            m_rootView.requestLayout();
        }

        // The check uses the text after the default is substituted, so the space placeholder also
        // clears the background.
        if (isEmptyText(text)) {
            m_textView.setBackgroundColor(ArgbColor.TRANSPARENT);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setTextAndColor(CharSequence text, int color) {
        setText(text);
        setTextColor(color);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setTextStyle(int style) {
        m_textView.setTypeface(null, style);
    }

    public void setVisibility(int visibility) {
        // The visibility is set only when it differs from the current one, so unchanged calls make
        // no change to the view.
        if (m_textView.getVisibility() != visibility) {
            m_textView.setVisibility(visibility);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public TextView getTextView() {
        return m_textView;
    }
}
