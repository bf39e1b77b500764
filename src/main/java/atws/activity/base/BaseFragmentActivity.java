/*
 * Base for fragment-hosting screens that switch how the app bar and fragment container react to
 * scrolling in a CoordinatorLayout. setBehaviors sets the container behavior, the app bar behavior
 * and the toolbar scroll flags in that order, and optionally expands or collapses the
 * TwsCollapsingLayout. Subclasses must assign m_fragmentHolder and m_appbar before calling it.
 * When the screen collapses, each added fragment that holds a subscription has the collapse passed
 * on to that subscription.
 */
package atws.activity.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AlphaScrollBehavior;
import atws.shared.ui.component.NoScrollBehavior;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public abstract class BaseFragmentActivity<T extends BaseSubscription<?>> extends TradeLaunchpadActivity<T> {

    public static final String TOOLBAR_EXPANDED = "toolbar_expanded";
    /**
     * Starts as DISABLED and changes only when all three layout steps succeed, so a failed attempt
     * is tried again on the next call.
     */
    private ToolbarBehavior m_currentBehavior = ToolbarBehavior.DISABLED;

    /**
     * Both are public and must be set by the subclass; while they are null every layout setter
     * returns false.
     */
    public View m_fragmentHolder;
    public ViewGroup m_appbar;

    public void passIntentExtraToFragmentArguments(String extra, Fragment fragment) {
        // -1 marks a missing extra, so an extra whose real value is -1 is never copied.
        int id = getIntent().getIntExtra(extra, -1);
        if (id != -1) {
            Bundle fragmentArguments = fragment.getArguments();
            if (fragmentArguments == null) {
                fragmentArguments = new Bundle();
                fragment.setArguments(fragmentArguments);
            }
            fragmentArguments.putInt(extra, id);
        }
    }

    public enum ToolbarBehavior {
        DISABLED,
        NONE,
        ALPHA,
        SHRINK
    }

    /**
     * Returns false when the holder is missing or its parent is not a CoordinatorLayout.
     */
    private boolean setFragmentHolderBehavior(CoordinatorLayout.Behavior b) {
        if (m_fragmentHolder != null) {
            ViewGroup.LayoutParams params = m_fragmentHolder.getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) params).setBehavior(b);
                m_fragmentHolder.requestLayout();
                return true;
            }
        }
        return false;
    }

    private boolean setAppbarBehavior(CoordinatorLayout.Behavior b) {
        if        (m_appbar != null) {
            ViewGroup.LayoutParams params = m_appbar.getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) params).setBehavior(b);
                m_appbar.requestLayout();
                return true;
            }
        }
        return false;
    }

    private boolean setToolbarScrollFlags(int flags) {
        if (m_appbar != null && m_appbar.getChildCount() > 0) {
            View toolbarLayout = m_appbar.getChildAt(0);
            // The cast expects the app bar's first child to carry AppBarLayout.LayoutParams.
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams();
            params.setScrollFlags(flags);
            m_appbar.requestLayout();
            return true;
        }
        return false;
    }

    public void setBehaviors(ToolbarBehavior b, boolean collapsable) {
        setBehaviors(b, collapsable, null);
    }

    public void setBehaviors(ToolbarBehavior b, boolean collapsable, Boolean expand) {
        if (b == ToolbarBehavior.DISABLED || b == m_currentBehavior) {
            return;
        }
        // ALPHA clears the holder's behavior; NONE and SHRINK give it a ScrollingViewBehavior.
        boolean ok = setFragmentHolderBehavior(b == ToolbarBehavior.ALPHA ? null : new AppBarLayout.ScrollingViewBehavior());
        // The && skips later steps once one fails. The app bar gets AlphaScrollBehavior for ALPHA,
        // AppBarLayout.Behavior for SHRINK and NoScrollBehavior for NONE, and the same scroll
        // flags follow for every behavior.
        ok = ok && setAppbarBehavior(b == ToolbarBehavior.ALPHA ? new AlphaScrollBehavior() : (b == ToolbarBehavior.SHRINK ? new AppBarLayout.Behavior() : new NoScrollBehavior()));
        ok = ok && setToolbarScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        // Runs even when the layout steps failed. Only SHRINK starts expanded, and expand can only
        // override that case: ALPHA with expand TRUE still collapses.
        if (getTwsToolbarCollapser() != null && collapsable) {
            TwsCollapsingLayout collapser = getTwsToolbarCollapser();
            boolean expanded = b == ToolbarBehavior.SHRINK;
            if (expanded && expand != null) {
                expanded = expand;
            }
            collapser.setExpanded(expanded, false);
        }
        if (ok) {
            m_currentBehavior = b;
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        logState("BaseFragmentActivity.onCreateGuarded()");
    }
    @Override
    public void cleanUpOnCollapse(boolean collapsed) {
        super.cleanUpOnCollapse(collapsed);

        List<Fragment> fragments = fragmentList();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Only added fragments that implement SubscriptionHolder and have a subscription
                // pass the collapse state on.
                if (fragment != null && fragment.isAdded() && fragment instanceof SubscriptionHolder) {
                    BaseSubscription subscription = ((SubscriptionHolder) fragment).getSubscription();
                    if (subscription != null) {
                        subscription.collapse(collapsed);
                    }
                }
            }
        }
    }

    public List<Fragment> fragmentList() {
        return getSupportFragmentManager().getFragments();
    }



}
