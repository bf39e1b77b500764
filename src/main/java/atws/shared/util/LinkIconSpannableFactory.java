/*
 * Turns text with URL spans into spannables whose links are drawn bold in the theme link color and
 * followed by a link icon. getInstance caches one factory per band of text sizes, each holding a
 * drawable sized and mirrored for the current layout direction. newSpannable wraps the source in a
 * LinkIconSpannable, which rewrites existing links once at construction and recolors any URL span
 * set on it afterwards. All spannables from one factory share the same Drawable instance.
 */
package atws.shared.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.HashMap;

import app.ids.AttrIds;
import app.ids.DrawableIds;

public class LinkIconSpannableFactory extends Spannable.Factory {

    /**
     * Keyed by text size divided by five, filled lazily under the class lock in getInstance.
     */
    public static HashMap<Integer, LinkIconSpannableFactory> iconCache = new HashMap<>();
    public final Drawable linkIcon;
    public final int linkColor;

    public LinkIconSpannableFactory(Context context, float textSize) {
        // The icon is 80% of the text size, so for 42f it is (int) 33.6 = 33 pixels square.
        final int iconSize = (int) (textSize * 0.8);
        linkIcon = AppCompatResources.getDrawable(context, DrawableIds.link_icon);

        linkIcon.setAutoMirrored(true);
        linkIcon.setLayoutDirection(BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        linkIcon.setBounds(0, 0, iconSize, iconSize);
        linkColor = BaseUIUtil.getThemeColor(context, AttrIds.link_color);
    }

    public static synchronized LinkIconSpannableFactory getInstance(Context context, float textSize) {
        // The cast applies before the division, so sizes 40.0 through 44.9 all map to key 8 and
        // reuse the icon sized for whichever of them was requested first.
        final int key = (int) textSize / 5;
        if (!iconCache.containsKey(key)) {
            iconCache.put(key, new LinkIconSpannableFactory(context, textSize));
        }
        return iconCache.get(key);
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        return new LinkIconSpannable(source, linkColor, linkIcon);
    }

    public static class LinkIconSpannable extends SpannableString {

        public final int linkColor;

        public LinkIconSpannable(CharSequence source, int linkColor, Drawable linkIcon) {
            super(replaceLinks(source, linkColor, linkIcon));
            this.linkColor = linkColor;
        }

        /**
         * Plain non-Spannable text is returned unchanged, so it gets neither recoloring nor icons.
         */
        public static CharSequence replaceLinks(CharSequence text, int linkColor, Drawable replacement) {
            if (!(text instanceof Spannable)) {
                return text;
            }
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            final int length = text.length();
            final URLSpan[] spansToReplace = spannable.getSpans(0, length, URLSpan.class);
            // Positions are read fresh from the builder on each pass, because the space inserted
            // for an earlier link shifts every span after it.
            for (URLSpan span : spansToReplace) {
                int spanStart = spannable.getSpanStart(span);
                int spanEnd = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                // The exclusive end keeps the space inserted next from being pulled into the link
                // span.
                spannable.setSpan(new UrlSpanWithColor(span.getURL(), linkColor), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The space is a placeholder character that the ImageSpan below draws as the icon,
                // so each link grows the text by one character.
                spannable.insert(spanEnd, " ");
                spannable.setSpan(new ImageSpan(replacement, DynamicDrawableSpan.ALIGN_BASELINE), spanEnd, spanEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }

        @Override
        public void setSpan(Object span, int start, int end, int flags) {
            if (span instanceof URLSpan) {
                super.setSpan(new UrlSpanWithColor(((URLSpan) span).getURL(), linkColor), start, end, flags);
            } else {
                super.setSpan(span, start, end, flags);
            }
        }
    }

    public static class UrlSpanWithColor extends URLSpan {

        public final int color;

        public UrlSpanWithColor(String url, int color) {
            super(url);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setColor(color);
        }
    }
}
