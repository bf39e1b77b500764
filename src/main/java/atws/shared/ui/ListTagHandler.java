package atws.shared.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import app.ids.ResourceIds;

import org.xml.sax.XMLReader;

public abstract class ListTagHandler implements Html.TagHandler {

    public final int indent;

    public ListTagHandler(float leadingMarginPx) {
        // Fractional pixel margins are truncated, for example 12.7 becomes 12.
        indent = (int) leadingMarginPx;
    }

    /**
     * Items start as bullets and become numbered only when their enclosing "ol" tag closes.
     */
    public static class BulletTagHandler extends ListTagHandler {
        public BulletTagHandler(int leadingMarginPx) {
            super(leadingMarginPx);
        }

        @Override
        public void onListItemStart(Editable output) {
        }

        @Override public void onOrderedListEnd(Editable output) {
            // If an "ol" closes with no marker, nothing is renumbered.
            ListItemMarker marker = ListTagHandler.getLastSpan(output, ListItemMarker.class);
            if (marker == null)
                return;
            int markerStartIndex = output.getSpanStart(marker);
            output.removeSpan(marker);
            // Now that the start of the "ol" tag is known, replace the bullet span
            // of each "li" item after it with a numbered list span
            BulletSpan[] text = output.getSpans(0, output.length(), BulletSpan.class);
            // Walks back from the last bullet until one starts before the marker; everything after
            // that belongs to this list.
            int index = text.length - 1;
            while (index >= 0) {
                int start = output.getSpanStart(text[index]);
                if (start < markerStartIndex)
                    break;
                index--;
            }
            // Numbering starts at 1 in document order, so three items become 1, 2 and 3.
            int currentLiTagIndex = 1;
            while (index + 1 < text.length) {
                BulletSpan liTag = text[index + 1];
                int liStart = output.getSpanStart(liTag);
                int liEnd = output.getSpanEnd(liTag);
                output.removeSpan(liTag);
                NumberedLeadingMarginSpan span = new NumberedLeadingMarginSpan(indent);
                span.setNumber(currentLiTagIndex);
                output.setSpan(span, liStart, liEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index++;
                currentLiTagIndex += 1;
            }
        }

        @Override
        public void onOrderedListStart(Editable output) {
            // Drop a custom marker where the "ol" tag starts,
            // so its "li" items can be numbered when the list ends
            appendSpan(output, new ListItemMarker());
        }

        @Override
        public void onListItemEnd(Editable output) {
        }
    }

    public static class ListItemMarker {
    }

    /**
     * Append span to the end of the string
     *
     * @param output
     *         Spannable string
     * @param span
     *         Any object that is a span
     */
    public static void appendSpan(final Editable output, final Object span) {
        setSpanAtEnd(output, span);
    }

    /**
     * Find the span that is closest to the end of the string
     *
     * @param text
     *         Spannable string
     * @param kind
     *         Class object of the kind of span you are looking for
     * @param <T>
     *         Class type
     * @return object of type T or null
     */
    public static <T> T getLastSpan(Spanned text, Class<T> kind) {
        return findLastSpan(text, kind);
    }

    public static ListTagHandler createForActivity(Activity activity) {
        Resources resources = activity.getResources();
        int leadingMargin = resources.getDimensionPixelSize(ResourceIds.listLeadingMargin);

        return new BulletTagHandler(leadingMargin);
    }

    public static <T> T findLastSpan(Spanned text, Class<T> kind) {
        T[] spans = text.getSpans(0, text.length(), kind);

        if (spans.length == 0) {
            return null;
        } else {
            // Spans are taken in the order getSpans returns them, and the last one is treated as
            // the most recent.
            return spans[spans.length - 1];
        }
    }

    /**
     * Set a span to the end of a spannable string
     *
     * @param output
     *         Spannable string
     * @param span
     *         Object that is a span
     */
    public static void setSpanAtEnd(final Editable output, final Object span) {
        int len = output.length();
        // A zero-length mark span keeps its position as text is appended, so it records where the
        // list began.
        output.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
    }

    public abstract void onListItemStart(Editable output);
    public abstract void onOrderedListStart(Editable output);
    public abstract void onListItemEnd(Editable output);
    public abstract void onOrderedListEnd(Editable output);

    /**
     * Tag names are matched ignoring case, and tags other than "li" and "ol" are ignored.
     */
    public final void handleStartTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li"))
            onListItemStart(output);
        else if (tag.equalsIgnoreCase("ol"))
            onOrderedListStart(output);
    }

    public final void handleEndTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li"))
            onListItemEnd(output);
        else if (tag.equalsIgnoreCase("ol"))
            onOrderedListEnd(output);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening)
            handleStartTag(tag, output);
        else
            handleEndTag(tag, output);
    }
}
