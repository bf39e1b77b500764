package atws.shared.ui;

import static org.junit.Assert.assertEquals;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListTagHandlerTest {
    @Test
    public void itemsOfAnOrderedListAreNumberedAndBulletsElsewhereStay() {
        ListTagHandler handler = new ListTagHandler.BulletTagHandler(24);

        Spanned text = (Spanned) Html.fromHtml(
                "<ul><li>dot</li></ul><ol><li>one</li><li>two</li></ol><ol><li>again</li></ol>", null, handler);

        NumberedLeadingMarginSpan[] numbered = text.getSpans(0, text.length(), NumberedLeadingMarginSpan.class);
        assertEquals(3, numbered.length);
        assertEquals("1.", numbered[0].number);
        assertEquals("one", spanText(text, numbered[0]));
        assertEquals("2.", numbered[1].number);
        assertEquals("two", spanText(text, numbered[1]));
        assertEquals("1.", numbered[2].number);
        assertEquals("again", spanText(text, numbered[2]));
        assertEquals(24, numbered[0].getLeadingMargin(true));
        BulletSpan[] bullets = text.getSpans(0, text.length(), BulletSpan.class);
        assertEquals(1, bullets.length);
        assertEquals("dot", spanText(text, bullets[0]));
        assertEquals(0, text.getSpans(0, text.length(), ListTagHandler.ListItemMarker.class).length);
    }

    @Test
    public void anOrderedListEndWithoutAStartChangesNothingAndOtherTagsAreIgnored() {
        ListTagHandler handler = new ListTagHandler.BulletTagHandler(10);
        SpannableStringBuilder out = new SpannableStringBuilder("x");
        out.setSpan(new BulletSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        handler.handleTag(true, "b", out, null);
        handler.handleTag(false, "OL", out, null);

        assertEquals(1, out.getSpans(0, 1, BulletSpan.class).length);
        assertEquals(0, out.getSpans(0, 1, NumberedLeadingMarginSpan.class).length);

        handler.handleTag(true, "OL", out, null);
        assertEquals(1, out.getSpans(0, out.length(), ListTagHandler.ListItemMarker.class).length);
    }

    private static String spanText(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim();
    }
}
