/*
 * Adds to a base activity the trade launchpad floating button and the sharing of subscriptions
 * with launchpad fragments. initImpactTradeLaunchpadFAB binds the button, whose visibility follows
 * enableImpactTradeLaunchpad and whose click opens the launchpad, first through navigateAway when
 * the activity is a NavigationListener. When a BaseTradeLaunchpadFragment attaches, the activity's
 * subscription either hands the fragment an existing delegate with the same key or adopts the
 * fragment's own subscription as a new delegate.
 */
package atws.activity.base;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import atws.activity.portfolio.BaseTradeLaunchpadFragment;
import atws.activity.portfolio.PortfolioDataSubscription;
import atws.shared.activity.base.BaseSubscription;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import control.AllowedFeatures;

import java.util.List;

import app.navigation.AppPlatformHolder;

import debug.ping.NavigationListener;

import utils.CommonUtils2;

/**
 * Base Activity for Trade Launchpad.
 */
public abstract class TradeLaunchpadActivity<T extends BaseSubscription<? extends Activity>> extends BaseActivity<T> {
  /**
   * Negative direction for canScrollVertically, meaning toward the top of the content.
   */
  private static final int SCROLL_DIRECTION_UP = -1;

  private View m_fab;

  private BaseSubscription getSubscriptionInt() {
    BaseSubscription subscription = getSubscription();
    // Falls back to the subscription manager lookup when none is cached yet; the result may still
    // be null.
    if (subscription == null) {
      subscription = (BaseSubscription) locateSubscription();
    }
    return subscription;
  }

  private void onFABClick(View v) {
    if (this instanceof NavigationListener) {
      ((NavigationListener) this).navigateAway(() -> openTradeLaunchpad());
    } else {
      openTradeLaunchpad();
    }
  }

  public boolean enableImpactTradeLaunchpad() {
    return AllowedFeatures.isImpact();
  }

  @Override
  public void initImpactTradeLaunchpadFAB(int fabId) {
    View view = findViewById(fabId);
    m_fab = view;

    // Without a view of that id no listener is set and the field stays null, so later invalidate
    // and shrink calls do nothing.
    if (view != null) {
      view.setOnClickListener(v -> onFABClick(v));
      invalidateTradeLaunchpadFAB();
    }
  }

  public void invalidateTradeLaunchpadFAB() {
    if (m_fab != null) {
      if (enableImpactTradeLaunchpad()) {
        m_fab.setVisibility(View.VISIBLE);
      } else {
        m_fab.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);

    if (fragment instanceof BaseTradeLaunchpadFragment) {
      BaseSubscription subscription = getSubscriptionInt();
      if (subscription != null) {
        BaseTradeLaunchpadFragment tradeLaunchpadFragment = (BaseTradeLaunchpadFragment) fragment;
        //if fragment subscription is already exist, just set it to the fragment
        BaseSubscription existingSubscription = null;
        // If several delegates match, the loop keeps the last one whose key equals the fragment's
        // key.
        for (BaseSubscription delegate : (List<BaseSubscription>) subscription.getDelegates()) {
          if (delegate.getKey().equals(tradeLaunchpadFragment.subscriptionKey())) {
            existingSubscription = delegate;
          }
        }
        if (existingSubscription == null) {
          //need to create new delegate
          PortfolioDataSubscription newSubscription = tradeLaunchpadFragment.getSubscription();
          if (newSubscription != null) {
            subscription.addDelegate(newSubscription);
          }
        } else {
          //fragment with subscription already exists
          tradeLaunchpadFragment.setSubscription((PortfolioDataSubscription) existingSubscription);
        }
      }
    }
  }

  public void openTradeLaunchpad() {
    // Attaching is refused once state has been saved or while the activity finishes; only an error
    // is logged then.
    if (!states().isSaveInstanceState() && !isFinishing()) {
      AppPlatformHolder.getEventProvider().attach(this);
    } else {
      CommonUtils2.logErrorMessage("Couldn't open Trade Launchpad as Activity has already saved its state");
    }
  }

  /**
   * Extends the Trade Launchpad FAB when the view is scrolled to the top, shrinks it otherwise
   * @param scrollableView a view that is scrollable
   */
  public void shrinkExpandFab(View scrollableView) {
    if (m_fab instanceof ExtendedFloatingActionButton) {
      // if a recycler view can scroll up, hide extended, otherwise - show
      boolean canScrollUp = !scrollableView.canScrollVertically(SCROLL_DIRECTION_UP);
      ExtendedFloatingActionButton extendedFab = (ExtendedFloatingActionButton) m_fab;

      // Posted to the button's UI queue; the isExtended checks keep it from re-running an
      // animation toward the state it is already in.
      extendedFab.post(() -> {
        if (canScrollUp && !extendedFab.isExtended()) {
          extendedFab.extend();
        } else if (!canScrollUp && extendedFab.isExtended()) {
          extendedFab.shrink();
        }
      });
    }
  }
}
