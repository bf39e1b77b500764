/*
 * Shows a hint sheet whose two description lines mix colored text with tinted inline icons, and
 * clears the first-time flag whenever it is dismissed. The resource strings hold {0}, {1} markers.
 * setTextWithSpans first swaps text placeholders in and records where they landed. It then
 * attaches every span to the final string, using those recorded positions for colored text and the
 * surviving markers for icons.
 */
package atws.activity.combo.webapp;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

public class TrySpreadsBottomSheet extends TwsBottomSheetDialogFragment {
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.try_spreads_bottom_sheet, container, false);
        TextView line1 = root.findViewById(R.id.line1);
        // In the first string, {0} becomes the weekly letter in the theme's red and {1} is covered
        // by the settings icon.
        setTextWithSpans(line1, R.string.TRY_SPREADS_DESCRIPTION_1_1,
                new SpanPlaceholder(R.string.WEEKLY_FIRST_LETTER, BaseUIUtil.getThemeColor(getContext(), R.attr.fg_red_100)),
                iconSpan(line1, R.drawable.ic_settings, R.attr.colorAccent)
        );
        TextView line3 = root.findViewById(R.id.line3);
        setTextWithSpans(line3, R.string.TRY_SPREADS_DESCRIPTION_3_1,
                iconSpan(line3, R.drawable.ic_impact_feedback_like, R.attr.icon_tint)
        );
        root.findViewById(R.id.done).setOnClickListener(v -> {
            dismiss();
        });
        return root;
    }

    /**
     * The drawable is tinted with the color behind the theme attribute and bounded to a square as
     * large as the text size, so a 42px font gives a 42x42 icon. ALIGN_BASELINE puts the icon's
     * bottom on the text baseline.
     */
    private ImageSpan iconSpan(TextView textView, int icon, int color) {
        FragmentActivity activity = getActivity();
        Drawable drawable = AppCompatResources.getDrawable(activity, icon);
        DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColor(activity, color));
        int size = (int)textView.getTextSize();
        drawable.setBounds(0, 0, size, size);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    // Each "{n}" in the text is bound to spans[n]: placeholders are replaced by their text, other spans cover the "{n}" marker
    private void setTextWithSpans(TextView textView, int textRes, Object... spans) {
        String text = AndroidResources.getString(textRes);
        for (int i = 0; i < spans.length; i++) {
            String placeholder = "{" + i + "}";
            // The search runs on text already changed by earlier replacements, so the recorded
            // position is shifted correctly. Example: for "a{0}b{1}" with {0} replaced by "W", a
            // placeholder at {1} is found at index 3 in "aWb{1}".
            int spanStart = text.indexOf(placeholder);

            Object span = spans[i];
            if (span instanceof SpanPlaceholder) {
                SpanPlaceholder placedPlaceholder = (SpanPlaceholder)span;
                placedPlaceholder.setPosition(spanStart);
                // replace changes every occurrence of the marker, but only the first occurrence's
                // position was recorded.
                text = text.replace(placeholder, placedPlaceholder.getText());
            }
        }
        Spannable spannable = SpannableString.valueOf(text);
        for (int i = 0; i < spans.length; i++) {
            String placeholder = "{" + i + "}";
            Object span = spans[i];
            if (span instanceof SpanPlaceholder) {
                SpanPlaceholder placedPlaceholder = (SpanPlaceholder)span;
                spannable.setSpan(placedPlaceholder.createColorSpan(), placedPlaceholder.getPosition(), placedPlaceholder.getPosition() + placedPlaceholder.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Non-placeholder spans keep their {n} marker in the text and are laid over its
                // characters, so an ImageSpan draws the icon in place of the marker.
                int spanEnd = text.indexOf(placeholder);
                spannable.setSpan(span, spanEnd, spanEnd + placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannable);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the flag on any dismissal, including the done button. WebAppComboActivity checks
        // this flag before showing the sheet, so it does not appear again.
        TwsPersistentSettings.instance.setLegacyOptionChainsFirstTime(Boolean.FALSE);
    }

    /**
     * Pairs a string resource with a color. setTextWithSpans fills in position during replacement
     * and reads it back to place the color span.
     */
    public static class SpanPlaceholder {
        public final int textRes;
        public final int color;
        public int position;

        private SpanPlaceholder(int textRes, int color) {
            this.textRes = textRes;
            this.color = color;
        }

        public ForegroundColorSpan createColorSpan() {
            return new ForegroundColorSpan(this.color);
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Reads the resource on each call. The same value supplies both the replacement text and
         * the span length, so the color span covers exactly the inserted text.
         */
        public String getText() {
            return AndroidResources.getString(textRes);
        }
    }
}
