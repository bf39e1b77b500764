/*
 * A text view whose link handling is delegated to a LinkClickHandler, created once in each
 * constructor through the createLinkTextViewLogic factory. linkClickCallback passes a runnable and
 * a flag to that handler as its pre-click action.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.ui.table.AdjustableTextView;

import control.AllowedFeatures;

public class AdjustableLinkTextView extends AdjustableTextView {

    private final LinkClickHandler m_linkTextViewLogic;

    public LinkClickHandler createLinkTextViewLogic() {
        return new LinkClickHandler(this);
    }

    public void linkClickCallback(Runnable preClickRunnable, boolean flag) {
        m_linkTextViewLogic.setPreClickAction(preClickRunnable, flag);
    }

    public LinkClickHandler linkTextViewLogic() {
        return m_linkTextViewLogic;
    }

    public void stripUnderLines() {
        // URL spans are replaced only when AllowedFeatures.isPartnerEdition returns false;
        // otherwise the text is left unchanged.
        if (!AllowedFeatures.isPartnerEdition()) {
            linkTextViewLogic().replaceUrlSpans();
        }
    }

    public AdjustableLinkTextView(Context context) {
        super(context);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }

    public AdjustableLinkTextView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        m_linkTextViewLogic = createLinkTextViewLogic();
    }
}
