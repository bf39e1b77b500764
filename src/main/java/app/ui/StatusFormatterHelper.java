package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import atws.shared.orderstrades.TransactionStatus;

/**
 * Shows the status of a transaction in the color of that status.
 */
public class StatusFormatterHelper {

    /**
     * The text with the first occurrence of the part in the given color and bold; the text as it
     * is when it does not hold the part.
     */
    public static CharSequence formatStatusText(Context context, String text, String part, int color) {
        SpannableString spannable = new SpannableString(text);
        int start = part != null ? text.indexOf(part) : -1;
        if (start >= 0) {
            int end = start + part.length();
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Shows the name of the status in its color; an unknown code is shown as it is.
     */
    public static void styleStatus(TextView view, String statusCode) {
        TransactionStatus status = TransactionStatus.fromCode(statusCode);
        if (status != null) {
            view.setText(status.displayName);
            view.setTextColor(status.iconColor);
        } else {
            view.setText(statusCode);
        }
    }
}
