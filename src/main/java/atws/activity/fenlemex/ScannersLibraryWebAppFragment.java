/*
 * The scanner variant of the watchlist library fragment supplies its own subscription type and
 * title. It flags a pending reload when the scanner results screen or the contract search screen
 * returns. onActivityResultGuarded sets that flag on the subscription. onResumeGuarded reads it
 * and clears the subscribed flag before the base resume runs. It then replays any header data the
 * subscription held back as a native_header message.
 */
package atws.activity.fenlemex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RequestCodes;

import app.resources.AndroidResources;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class ScannersLibraryWebAppFragment extends WatchlistLibraryWebAppFragment<ScannersLibraryWebAppSubscription> {
  @Override
  public ScannersLibraryWebAppSubscription subscriptionNewInstance(BaseSubscription.SubscriptionKey key) {
    return new ScannersLibraryWebAppSubscription(key);
  }

  public void forceResubscribe(boolean forceResubscribe) {
    getSubscription().setResultPending(forceResubscribe);
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    if (requestCode == RequestCodes.SCANNER_RESULT) {
      // A scanner result other than RESULT_OK, such as the user backing out, flags a reload. A
      // successful result does not.
      forceResubscribe(resultCode != Activity.RESULT_OK);
    } else if (requestCode == RequestCodes.SEARCH_RESULT) {
      // 0 equals Activity.RESULT_CANCELED, so a cancelled search flags a reload and a completed
      // one clears the flag.
      forceResubscribe(resultCode == 0);
    }

    // The base class still handles WATCHLIST_RESULT and CREATE_SCANNER when the result is
    // RESULT_OK.
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }

  public void onFinishWebApp() {
    BaseActivity activity = getBaseActivity();
    if (activity != null) {
      NavigationDrawerHelper.sendBackPress(activity, activity.navigationDrawer());
    } else {
      CommonUtils2.logErrorMessage("NewsFragment.onFinishWebApp can't send back press due activity is null");
    }
  }

  @Override
  public Boolean onNavMenuClick(View view) {
    // At the navigation root with the subscription in its root menu, the click is reported as not
    // handled instead of going to the base handler.
    if (isNavigationRoot() && getOrCreateSubscription().isRootMenu()) {
      return false;
    } else {
      return super.onNavMenuClick(view);
    }
  }

  @Override
  public void onResumeGuarded() {
    final ScannersLibraryWebAppSubscription subscription = getSubscription();
    if (subscription.getResultPending()) {
      // This must come before super.onResumeGuarded so the base resume sees the subscription as
      // not subscribed.
      subscription.setSubscribed(false);
    }
    super.onResumeGuarded();

    // The data is taken out of the subscription, so it is replayed at most once. A JSON error is
    // logged and the data is dropped.
    JSONObject headerData = subscription.consumePendingHeaderData();
    if (headerData != null) {
      try {
        subscription.handleCustomMessage(headerData, "native_header");
      } catch (JSONException e) {
        CommonUtils2.logErrorMessage("ScannersLibraryWebAppFragment.onResumeGuarded JSON error: " + e.getMessage());
      }
    }
  }

  @Override
  public String loggerName() {
    return "ScannersLibraryWebAppFragment";
  }

  @Override
  public String defaultTitle() {
    return AndroidResources.getString(R.string.SCANNERS);
  }
}
