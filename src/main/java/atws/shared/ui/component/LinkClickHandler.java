/*
 * Makes links in a TextView clickable by hit-testing touches against its URL spans and routing the
 * URL through an optional interceptor and pre-click action before opening it. Links in the app's
 * own tool scheme are checked for a known tool, data-usage links open the settings, and anything
 * else goes to UrlOpener, optionally remembering the last URL. replaceUrlSpans swaps the spans for
 * a variant without underline and has to be repeated whenever the text is replaced.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.TwsLinkUtil;

/**
 * Handler for TextView's links.
 */
public class LinkClickHandler {

    /**
     * Returns true to claim a URL; the claim only stops handling when interruptOnClick is set.
     */
    public interface UrlInterceptor {
        boolean shouldIntercept(String url);
    }

    public final TextView textView;
    public UrlInterceptor interceptor;
    /**
     * Shared by both setters, so whichever of setInterceptor and setPreClickAction ran last
     * decides.
     */
    public boolean interruptOnClick;
    public Runnable preClickAction;
    public boolean persistLastUrl;

    public LinkClickHandler(TextView view) {
        this.textView = view;
        // <a> links handling
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();
                if (text instanceof Spanned) {
                    Spanned buffer = (Spanned) text;
                    int cmd = event.getAction();
                    // A down over a link is consumed too, so the text view's own touch handling is
                    // skipped for that gesture, but only the up opens the link.
                    if (cmd == MotionEvent.ACTION_UP || cmd == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Converts view coordinates to layout coordinates: for a touch at x 50
                        // with 10 px left padding and a scroll of 20, the layout sees x 60.
                        x -= textView.getTotalPaddingLeft();
                        y -= textView.getTotalPaddingTop();

                        x += textView.getScrollX();
                        y += textView.getScrollY();

                        Layout layout = textView.getLayout();
                        int line = layout.getLineForVertical(y);
                        int offset = layout.getOffsetForHorizontal(line, x);

                        // A zero-width range at the offset returns the spans covering that
                        // character; the first one wins when spans overlap.
                        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                        if (links.length != 0) {
                            if (cmd == MotionEvent.ACTION_UP) {
                                onLinkClick(textView.getContext(), links[0]);
                            }

                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    public void setPersistLastUrl(boolean value) {
        persistLastUrl = value;
    }

    public final void handleUrl(Context context, String url) {
        // An interceptor that returns true without interruptOnClick still lets handling go on.
        if (interceptor != null && interceptor.shouldIntercept(url) && interruptOnClick) {
            // stop processing if we have url interceptor and it returned true and current action should be stopped
            return;
        }
        // The pre-click action always runs when set, and interruptOnClick then ends handling right
        // after it.
        if (preClickAction != null) {
            preClickAction.run();
            if (interruptOnClick == true) {
                // stop processing if we did pre-click action and current action should be stopped
                return;
            }
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ((TwsLinkUtil.isTwsUrl(scheme))) {
            // A tool-scheme URL that names no known tool shows a failure instead of being opened.
            if (TwsLinkUtil.getToolFromUri(uri) == null) {
                UrlOpener.showOpenFailure(context, url);
                return;
            }
            openUrl(context, url);
        } else if (TwsLinkUtil.isDataUsageUrl(scheme)) {
            TwsLinkUtil.openDataUsageSettings(context);
        } else {
            openUrl(context, url);
        }
    }

    public void setInterceptor(UrlInterceptor interceptor, boolean interruptOnClick) {
        this.interceptor = interceptor;
        this.interruptOnClick = interruptOnClick;
    }

    public void setPreClickAction(Runnable preClickAction, boolean interruptOnClick) {
        this.preClickAction = preClickAction;
        this.interruptOnClick = interruptOnClick;
    }

    public final void openUrl(Context context, String url) {
        if (persistLastUrl) {
            // Stores the URL in a shared static before opening, for code that reads it later.
            BaseUIUtil.pendingValue = url;
        }
        UrlOpener.openUrl(context, url);
    }

    public void onLinkClick(Context context, URLSpan link) {
        // Activity is tested first because it is also a ContextWrapper; other wrappers are
        // unwrapped one level, and plain contexts are ignored.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            handleUrl(activity, link.getURL());
        } else if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            handleUrl(wrapper.getBaseContext(), link.getURL());
        }
    }

    /**
     * Replace all urls that textView contains with custom implementation that does not draw underline.
     * This method should be called every time when content view text is set, to prevent it from having
     * redrawn without custom urls.
     */
    public void replaceUrlSpans() {
        SpannableString text = new SpannableString(textView.getText());

        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);

            text.removeSpan(span);
            // Keeps each link's range and URL, only swapping the span type.
            span = new NoUnderlineUrlSpan(span.getURL());

            text.setSpan(span, start, end, 0);
        }
        textView.setText(text);
    }

    public static class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

}
