package compliance;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import account.AccountSelectionListener;
import account.AllocationAccount;

import utils.CommonUtils2;

/**
 * Follows the account chosen on a screen and whether the soft keyboard covers the screen: it
 * watches the layout of the screen's root view, and tells its subclass (and the listener, when one
 * is given) when the account or the keyboard state changes.
 */
public class AccountChooserView {

    /** The keyboard counts as shown while it covers more than this part of the root view. */
    public static final float KEYBOARD_SHARE = 0.15f;

    public final View m_rootView;
    public final AccountSelectionListener m_listener;
    public AllocationAccount m_account;
    public boolean m_keyboardVisible;

    public final ViewTreeObserver.OnGlobalLayoutListener m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean visible = isKeyboardShown();
            if (visible != m_keyboardVisible) {
                m_keyboardVisible = visible;
                onKeyboardVisibilityChanged();
            }
        }
    };

    public AccountChooserView(View rootView, AccountSelectionListener listener) {
        m_rootView = rootView;
        m_listener = listener;
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener);
        }
    }

    public final boolean isKeyboardShown() {
        if (m_rootView == null || m_rootView.getHeight() == 0) {
            return false;
        }
        Rect visibleFrame = new Rect();
        m_rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int covered = m_rootView.getHeight() - visibleFrame.height();
        return covered > m_rootView.getHeight() * KEYBOARD_SHARE;
    }

    public boolean isKeyboardVisible() {
        return m_keyboardVisible;
    }

    public AllocationAccount getAccount() {
        return m_account;
    }

    /** Takes the account the screen now shows; a different account than before is announced. */
    public void setAccount(AllocationAccount account) {
        if (!CommonUtils2.equalObjects(m_account, account)) {
            m_account = account;
            onAccountChanged();
        }
    }

    /**
     * The screen's account data changed: with data, the chooser takes the account now selected;
     * without, it keeps the one it has.
     */
    public void updateSelection(AllocationAccount account, boolean hasData) {
        if (hasData) {
            setAccount(account);
        }
    }

    /** The account changed; the listener, if any, hears it. */
    public void onAccountChanged() {
        if (m_listener != null) {
            m_listener.accountSelected(m_account);
        }
    }

    /** The keyboard was shown or hidden; see isKeyboardVisible. */
    public void onKeyboardVisibilityChanged() {
        CommonUtils2.logDebug("AccountChooserView: keyboard visible=" + m_keyboardVisible);
    }

    /** Stops watching the root view's layout. */
    public void destroy() {
        if (m_rootView != null) {
            m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
        }
    }
}
