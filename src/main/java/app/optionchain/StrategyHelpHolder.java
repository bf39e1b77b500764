/*
 * Switches a link text view between plain strategy help text and a help line built from HTML. The
 * view starts on the plain text with expanded set to true, and updateText swaps the text only when
 * the selected row count changes the expanded state. Link taps go to the listener passed in, with
 * the link view as the clicked view.
 */
package app.optionchain;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

public class StrategyHelpHolder {
    public boolean expanded;
    public final CharSequence helpLinkText;
    public final CharSequence helpText;
    public final LinkTextView linkView;

    public StrategyHelpHolder(LinkTextView linkView, final View.OnClickListener listener) {
        this.helpText = AndroidResources.getString(R.string.STRATEGY_BUILDER_HELP_1);
        this.helpLinkText = BaseUIUtil.fromHtml(AndroidResources.getString(R.string.STRATEGY_BUILDER_HELP_2));
        this.linkView = linkView;
        linkView.setText(this.helpText);
        linkView.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                listener.onClick(StrategyHelpHolder.getView(StrategyHelpHolder.this));
            }
        }, true);
        this.expanded = true;
    }

    public static LinkTextView getView(StrategyHelpHolder strategyHelpHolder) {
        return strategyHelpHolder.linkView;
    }

    public void updateText(int selectedRowNum) {
        // A count of zero or less shows the plain help; for example, 2 selected rows switch the
        // view to the link text.
        boolean expand = selectedRowNum <= 0;
        // Comparing against the current state skips setText when nothing would change.
        if (this.expanded != expand) {
            this.expanded = expand;
            if (expand) {
                this.linkView.setText(this.helpText);
            } else {
                // The SPANNABLE buffer type keeps the spans that fromHtml produced on the text.
                this.linkView.setText(this.helpLinkText, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
