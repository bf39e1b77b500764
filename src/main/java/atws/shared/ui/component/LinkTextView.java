/*
 * Is a TextView that hands link clicks to a LinkClickHandler built around itself, and installs a
 * link-icon spannable factory when link icon spans are allowed. The public methods pass their
 * callbacks and the persist flag to that handler.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import atws.shared.util.LinkIconSpannableFactory;

import control.AllowedFeatures;

public class LinkTextView extends AppCompatTextView {
    private final LinkClickHandler m_linkTextViewLogic;

    public LinkTextView(Context context) {
        this(context, null);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_linkTextViewLogic = new LinkClickHandler(this);
        if (AllowedFeatures.useLinkIconSpans())
            setSpannableFactory(LinkIconSpannableFactory.getInstance(context, getTextSize()));
    }

    public void closeWebViewAfterDownload(boolean persist) {
        m_linkTextViewLogic.setPersistLastUrl(persist);
    }

    public void linkClickCallback(Runnable preClickAction, boolean persist) {
        m_linkTextViewLogic.setPreClickAction(preClickAction, persist);
    }

    public void linkClickUrlCallback(LinkClickHandler.UrlInterceptor interceptor, final boolean persist) {
        m_linkTextViewLogic.setInterceptor(interceptor, persist);
    }

    public void stripUnderLines() {
        // Replaces the URL spans only when link icon spans are off, since otherwise the spannable
        // factory installed in the constructor handles links.
        if (!AllowedFeatures.useLinkIconSpans()) {
            m_linkTextViewLogic.replaceUrlSpans();
        }
    }
}
