package atws.activity.melneno.restapiwebapp.tradeworldwide;

import app.webapp.tradeworldwide.TradeWorldwideWebApp;
import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.WebAppType;

/**
 * The trade worldwide web app.
 */
public class TradeWorldwideFragment extends RestWebAppFragment<TradeWorldwideWebApp> {

    @Override
    public TradeWorldwideWebApp newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams webappInitData) {
        return new TradeWorldwideWebApp(key, webappInitData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String loggerName() {
        return "TradeWorldwideFragment";
    }

    /**
     * As the navigation root the web app can't finish the activity; it closes like a user back.
     */
    public void onFinishWebApp() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            NavigationDrawerHelper.sendBackPress(activity, activity.navigationDrawer());
        } else {
            logger().err(".onFinishWebApp can't send back press due activity is null");
        }
    }
}
