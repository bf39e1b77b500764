/*
 * Hosts the portfolio web app in a REST web fragment and keeps it current through its
 * PortfolioWebSubscription. The fragment is retained across configuration changes. A refresh
 * result from another screen goes to the page at once when it is visible and loaded, or is
 * recorded on the subscription when it is hidden and replayed as a refresh message on the next
 * resume.
 */
package atws.activity.portfolio;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RequestCodes;
import atws.shared.web.WebRequestParams;

import melneno.WebAppType;

public class PortfolioWebFragment extends RestWebAppFragment<PortfolioWebSubscription> {
  @Override public void onCreateGuarded( Bundle savedInstanceState ) {
    super.onCreateGuarded( savedInstanceState );
    setRetainInstance( true );
  }

  /**
   * Marks the subscription unsubscribed; with no subscription it only logs an error.
   */
  public void onReset() {
    PortfolioWebSubscription subscription = getSubscription();
    if( subscription != null ) {
      subscription.setSubscribed( false );
    } else {
      logger().err( ".onReset can't unsubscribe. Subscription is missed" );
    }
  }

  @Override public void onResumeGuarded() {
    super.onResumeGuarded();
    // Nothing is sent until the page has loaded, and then only if the subscription reports a
    // recorded refresh.
    if( pageLoaded() ) {
      PortfolioWebSubscription subscription = getSubscription();

      if( subscription.consumeRefreshFlag() ) {
        sendToWebApp( "{\"action\":\"refresh\"}" );
      }
    }
  }

  @Override public void onActivityResultGuarded( int requestCode, int resultCode, Intent data ) {
    if( requestCode == RequestCodes.REFRESH_REQUEST_CODE ) {
      // When visible but not yet loaded, the refresh is neither sent nor recorded.
      if( isVisible() ) {
        if (pageLoaded()) sendToWebApp( "{\"action\":\"refresh\"}" );
      } else {
        getOrCreateSubscription().requestRefresh();
      }
    }
  }

  @Override public int getWebDrivenLayout() {
    return R.layout.web_driven_layout_section;
  }

  @Override public String loggerName() {
    return "PortfolioWebFragment";
  }

  @Override public boolean privacyModeSupport() {
    return true;
  }

  @Override public WebAppType webappType() {
    return WebAppType.RestApi_SSO;
  }

  @Override public PortfolioWebSubscription newSubscriptionInstance( BaseSubscription.SubscriptionKey key, WebRequestParams params ) {
    // Null parameters are replaced by a default WebRequestParams.
    return new PortfolioWebSubscription( key, params == null ? new WebRequestParams() : params );
  }
}
