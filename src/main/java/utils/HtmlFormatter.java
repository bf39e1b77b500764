package utils;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns the HTML markup of server texts into displayable text.
 */
public class HtmlFormatter {

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html != null ? html : "", Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The plain text of the markup: tags dropped, entities resolved.
     */
    public static String format(String html) {
        return fromHtml(html).toString();
    }
}
