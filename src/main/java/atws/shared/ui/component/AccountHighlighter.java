/*
 * Binds an account row: writes the account's display name, or the all-accounts string for an
 * all-code account. Once a pending account has been seen, it swaps the row background between a
 * highlight and a saved background and shows a pending status for pending accounts.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import account.AllocationAccount;

import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import utils.CommonUtils2;

public class AccountHighlighter {

    public final Drawable m_highlightDrawable;
    public Drawable m_selectedBackground;
    /**
     * Stays true until the first pending account is bound; until then rows keep their own
     * background and the status is hidden.
     */
    public boolean m_firstBind = true;

    public AccountHighlighter(Context context) {
        int backgroundColor = BaseUIUtil.getThemeColor(context, AttrIds.pending_background);
        m_highlightDrawable = new PaintDrawable(backgroundColor);
    }

    public void bind(View accountRow, AllocationAccount account) {
        TextView accountNameTextView = (TextView) accountRow.findViewById(ViewIds.account_name);
        TextView accountStatusTextView = (TextView) accountRow.findViewById(ViewIds.account_status);

        String displayName = account != null ? account.getDisplayAlias() : null;
        // An empty or missing alias leaves whatever text the row already shows.
        if (CommonUtils2.isNotEmpty(displayName)) {
            displayName = account.hasAllCode() ? AndroidResources.getString(StringIds.all_accounts) : displayName;
            accountNameTextView.setText(displayName);
            if (accountNameTextView instanceof PrivacyModeTextView) {
                PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) accountNameTextView, account);
            }
        }

        boolean isPending = account != null && account.isPending();
        if (m_firstBind && isPending) {
            // The background saved here comes from the first row that showed a pending account,
            // and is later reused for every non-pending row this highlighter binds.
            m_selectedBackground = accountRow.getBackground();
            m_firstBind = false;
        }
        if (!m_firstBind) {
            boolean isSelected = isPending;
            Drawable row = isSelected ? m_highlightDrawable : m_selectedBackground;
            accountRow.setBackgroundDrawable(row);
            if (isSelected) {
                accountStatusTextView.setVisibility(View.VISIBLE);
                accountStatusTextView.setText(StringIds.account_pending);
            } else {
                accountStatusTextView.setVisibility(View.GONE);
            }
        } else {
            // reset initially
            accountStatusTextView.setVisibility(View.GONE);
        }
    }
}
