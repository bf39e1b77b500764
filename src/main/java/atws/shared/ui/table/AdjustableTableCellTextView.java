/*
 * Table-cell text view that, when the shown text changes or pips is set, requests a new layout and
 * tells a parent that caches measurements to drop its cache. When the stat overlay exists, its
 * text counter times setText.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import common.BaseUtils;

import atws.shared.ui.component.MeasureCacheOwner;

public class AdjustableTableCellTextView extends AdjustableTextView {

    private boolean m_forceUpdateText = false; // used in case pips value is changed but text is the same

    public AdjustableTableCellTextView(Context context) {
        super(context);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void pips(int p) {
        // Set before super.pips, which calls setText again with the current text; setText clears
        // the flag once it has relaid out.
        m_forceUpdateText = true;
        super.pips(p);
    }

    // Override setText - if the text changed - forces Android table to relayout itself
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (m_countStat) {
            m_stat.textDrawCounter.start();
        }
        CharSequence prevText = getText();
        super.setText(text, type);
        CharSequence formattedText = getPrivacyModeFormattedText(text);
        boolean sameText = BaseUtils.equalObjects(formattedText, prevText);
        if (!sameText || m_forceUpdateText) {
            ViewParent parent = getParent();
            requestLayout();
            if (parent instanceof MeasureCacheOwner) {
                ((MeasureCacheOwner) parent).invalidateMeasureCache();
            }
            m_forceUpdateText = false;
        }
        if (m_countStat) {
            m_stat.textDrawCounter.stop();
        }
    }

}
