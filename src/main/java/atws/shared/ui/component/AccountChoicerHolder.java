/*
 * Builds and manages an account selector row: one inflated or supplied layout holding both a plain
 * account-name text and an account choicer widget, of which one is shown depending on whether the
 * controller displays allocations and on the caller's flags. The static factories all go through
 * createInflated, which inflates via inflateHolder and lets wrapView decide which part stays
 * visible; the holder then keeps the root view and, if still in use, the choicer. Later, refresh,
 * the lifecycle pass-throughs and the visibility helpers act on that root by view id.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import account.AllocationAccount;

import control.Control;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

public class AccountChoicerHolder {
    public final View m_view;
    /**
     * Null when wrapView hid the choicer in favour of the plain name, which is why every
     * pass-through below checks it first.
     */
    public final AccountChoicerView m_accountChoicer;

    public AccountChoicerHolder(AccountChoicerView accChoicer, View accChoicerLayout) {
        m_accountChoicer = accChoicer;
        m_view = accChoicerLayout;
    }

    /**
     * Only acts while the controller displays allocations: it walks up from the choicer to the
     * allocation container, shows it, and hides the plain account text inside it; without such an
     * ancestor nothing changes.
     */
    public static void updateVisibility(AccountChoicerView accountChoicerView) {
        if (getController().isAllocationDisplayed()) {
            View progBar;
            View rootVw = BaseUIUtil.findViewInAncestors(accountChoicerView, ViewIds.allocation_container);
            if (rootVw != null) {
                if (rootVw.getVisibility() != View.VISIBLE) {
                    rootVw.setVisibility(View.VISIBLE);
                }
                progBar = rootVw.findViewById(ViewIds.account_text);
            } else {
                progBar = null;
            }
            if (progBar != null && progBar.getVisibility() != View.GONE) {
                progBar.setVisibility(View.GONE);
            }
        }
    }

    public static Control getController() {
        return Control.getInstance();
    }

    public static AccountChoicerHolder inflateHolder(Context context, int resId, boolean acctProgressDisplay, Integer color, boolean allocChoicer) {
        // Inflated without a parent, so no layout params from the layout root survive; attachTo
        // supplies full width and wrapped height when the view is added.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(resId, null);
        return wrapView(viewGroup, acctProgressDisplay, color, allocChoicer);
    }

    public static AccountChoicerHolder wrapView(View viewGroup, boolean acctProgressDisplay, Integer color, boolean displayAlloc) {
        TextView accountTextView = BaseUIUtil.findTextView(viewGroup, ViewIds.account_text);
        AccountChoicerView accountChoicerView = (AccountChoicerView) viewGroup.findViewById(ViewIds.account_choicer);

        // Three outcomes: with allocations shown or displayAlloc set, the name text is hidden and
        // the choicer optionally recoloured; otherwise acctProgressDisplay hides the allocation
        // container but keeps the choicer; with neither, the name is filled in and the choicer
        // hidden and dropped, so the holder stores null.
        if (getController().isAllocationDisplayed() || displayAlloc) {
            if (accountTextView != null) {
                accountTextView.setVisibility(View.GONE);
            }
            if (color != null) {
                accountChoicerView.mainColor(color);
            }
        } else {
            if (acctProgressDisplay) {
                viewGroup.findViewById(ViewIds.allocation_container).setVisibility(View.GONE);
            } else {
                fillAccountName(accountTextView);
                accountChoicerView.setVisibility(View.GONE);
                accountChoicerView = null;
            }
        }

        return new AccountChoicerHolder(accountChoicerView, viewGroup);
    }


    /**
     * Already precreated layout is used which must have 2 layouts:
     * allocation choicer (with accounts drop down) and simple account name showing.
     */
    public static AccountChoicerHolder createForLayout(Context context, int resId, boolean acctProgressDisplay, boolean allocChoicer, Integer color) {
        return createInflated(context, resId, acctProgressDisplay, allocChoicer, color, false);
    }

    public static AccountChoicerHolder createWithTrailing(Context context, int resId, boolean acctProgressDisplay, boolean allocChoicer, final Integer color, boolean allocChoicerForced) {
        return createInflated(context, resId, acctProgressDisplay, allocChoicer, color, allocChoicerForced);
    }

    /**
     * Uses the default account_choicer layout with both flags on, no recolouring and no forcing.
     */
    public static AccountChoicerHolder createSimple(Context context) {
        return createWithOptions(context, true, true);
    }

    public static AccountChoicerHolder createWithOptions(Context context, boolean acctProgressDisplay, boolean allocChoicer) {
        return createInflated(context, LayoutIds2.account_choicer, acctProgressDisplay, allocChoicer, null, false);
    }

    /**
     * After wrapping, the account label's visibility is left to BaseUIUtil.adjustLabelVisibility,
     * so every factory path gets the same label handling.
     */
    public static AccountChoicerHolder createInflated(Context context, int resId, boolean acctProgressDisplay, boolean allocChoicer, Integer color, boolean allocChoicerForced) {
        AccountChoicerHolder holder = inflateHolder(context, resId, allocChoicer, color, allocChoicerForced);
        BaseUIUtil.adjustLabelVisibility(BaseUIUtil.findTextView(holder.getView(), ViewIds.account_label));
        return holder;
    }

    public static void fillAccountName(TextView acctTextView) {
        if (acctTextView == null) {
            return;
        }

        // A missing account shows as empty text; the privacy mode is adjusted for the account
        // before the text is set.
        AllocationAccount account = getController().getAccount();
        String acc = account != null ? account.getDisplayAlias() : "";

        if (acctTextView instanceof PrivacyModeTextView) {
            PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) acctTextView, account);
        }

        acctTextView.setText(acc);
    }

    public AccountChoicerView getAccountChoicer() {
        return m_accountChoicer;
    }

    public void attachTo(ViewGroup host) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        host.addView(getView(), layoutParams);
    }

    public View getView() {
        return m_view;
    }

    /**
     * Puts the layout into the plain-name state by id: shows and refills the account text, shows
     * the allocation container and hides the choicer view, whatever wrapView chose earlier.
     */
    public void refresh() {
        TextView accountNameTextView = BaseUIUtil.findTextView(m_view, ViewIds.account_text);
        if (accountNameTextView != null) {
            if (accountNameTextView.getVisibility() != View.VISIBLE) {
                accountNameTextView.setVisibility(View.VISIBLE);
            }

            fillAccountName(accountNameTextView);
            AccountChoicerView av = getAccountChoicer();
            // When the choicer does not respect privacy mode, the refreshed name is put back to
            // the NORMAL privacy display mode.
            if (accountNameTextView instanceof FormattedTextView && av != null && !av.respectPrivacyMode()) {
                ((FormattedTextView) accountNameTextView).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            }
        }
        View allocationSelector = m_view.findViewById(ViewIds.allocation_container);
        if (allocationSelector != null && allocationSelector.getVisibility() != View.VISIBLE) {
            allocationSelector.setVisibility(View.VISIBLE);
        }
        View accountChoicerView = m_view.findViewById(ViewIds.account_choicer);
        if (accountChoicerView != null && accountChoicerView.getVisibility() != View.GONE) {
            accountChoicerView.setVisibility(View.GONE);
        }
    }

    public void pause() {
        if (m_accountChoicer != null) m_accountChoicer.onPause();
    }

    public void resume() {
        if (m_accountChoicer != null) m_accountChoicer.onResume();
    }

    public void sendRequest(boolean forced) {
        if (m_accountChoicer != null) {
            m_accountChoicer.sendRequest(forced);
        }
    }

    /**
     * Toggles the same allocation container that wrapView and refresh show or hide, so the last
     * caller wins.
     */
    public void setProgressVisible(boolean visible) {
        BaseUIUtil.setVisible(m_view.findViewById(ViewIds.allocation_container), visible);
    }
}
